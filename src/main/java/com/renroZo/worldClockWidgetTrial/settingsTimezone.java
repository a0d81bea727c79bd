/*
 * Lets the user edit one timezone's display settings for a clock widget, then save them. onCreate
 * reads the timezone and package name from the launching intent. It then loads each saved value
 * from the default SharedPreferences through Settings, using a key made of the setting name plus
 * the timezone string and falling back to integer resources. Those values seed the checkboxes,
 * edit text and hour spinners, whose listeners write changes back into the fields. The done button
 * saves every field under the same keys and closes the activity. The clear button only resets the
 * controls to the resource defaults, and nothing is stored until done is pressed.
 */
package com.renroZo.worldClockWidgetTrial;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.TimeZone;

public class settingsTimezone extends Activity {
	/**
	 * Widget id that scopes every preference read and write in this activity.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Display name shown for the zone, taken from the part after the first slash; it stays null
	 * when the timezone is Settings.CURRENT.
	 */
	private String zoneNameDefault;
	/**
	 * Flag fields use 1 for on and 2 for off, and the hour fields hold 1 to 24, matching spinner
	 * positions 0 to 23.
	 */
	int useDefaults, renameZone,
		awakeFromTime, awakeToTime, workFromTime, workToTime,
		showOverlapAwake, showOverlapWork, showLabels, showDayNames;
	String zoneName;
	/**
	 * timezoneString is appended to every preference key, so each zone of a widget keeps its own
	 * set of values.
	 */
	private String timezoneString, packageName;
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		WidgetHandler.debugLog("settingsTimezone.onCreate");
		super.onCreate(savedInstanceState);
	
		// set initial result for cancel
		setResult(RESULT_CANCELED);

		// set layout
		setContentView(R.layout.settings_timezone);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			timezoneString = extras.getString("timezone");
			packageName = extras.getString("packageName");
		} else {
			// Without extras, "unknown" becomes both the key suffix and the flag lookup input.
			timezoneString = "unknown";
			packageName = "unknown";
		}
		
		// Replaces whatever id the intent carried, so loading and saving both use the id held by
		// Settings.
		appWidgetId = Settings.getWidgetId();
		
		TextView timezoneTV = (TextView) findViewById(R.id.timezone);
		
		// format timezone string
		if (!timezoneString.equals(Settings.CURRENT)) {
			// split with limit 2 keeps everything after the first slash; for example,
			// "America/Argentina/Buenos_Aires" yields "Argentina/Buenos_Aires", and
			// "America/New_York" yields "New_York".
			if (timezoneString.contains("/")) {
				String[] splitted = timezoneString.split("/",2);
				zoneNameDefault = splitted[1]; 
			} else
				zoneNameDefault = timezoneString;
		}
		
		// load saved settings for this timezone, falling back to the resource defaults
		Resources res = getResources();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// A key reads like "useDefaultsEurope/Paris", scoped to appWidgetId; the resource integer
		// is used when nothing has been saved yet.
		useDefaults = Settings.loadPrefsInt(settings,appWidgetId,"useDefaults"+timezoneString,res.getInteger(R.integer.useDefaults));
		renameZone = Settings.loadPrefsInt(settings,appWidgetId,"renameZone"+timezoneString,res.getInteger(R.integer.renameZone));
		// For the current location zoneNameDefault is null, so the fallback name is null too.
		zoneName = Settings.loadPrefsString(settings,appWidgetId,"zoneName"+timezoneString, zoneNameDefault);
		awakeFromTime = Settings.loadPrefsInt(settings,appWidgetId,"awakeFromTime"+timezoneString,res.getInteger(R.integer.awakeFromTime));
		awakeToTime = Settings.loadPrefsInt(settings,appWidgetId,"awakeToTime"+timezoneString,res.getInteger(R.integer.awakeToTime));
		workFromTime = Settings.loadPrefsInt(settings,appWidgetId,"workFromTime"+timezoneString,res.getInteger(R.integer.workFromTime));
		workToTime = Settings.loadPrefsInt(settings,appWidgetId,"workToTime"+timezoneString,res.getInteger(R.integer.workToTime));
		showOverlapAwake = Settings.loadPrefsInt(settings,appWidgetId,"showOverlapAwake"+timezoneString,res.getInteger(R.integer.showOverlapAwake));
		showOverlapWork = Settings.loadPrefsInt(settings,appWidgetId,"showOverlapWork"+timezoneString,res.getInteger(R.integer.showOverlapWork));
		showLabels = Settings.loadPrefsInt(settings,appWidgetId,"showLabels"+timezoneString,res.getInteger(R.integer.showLabels));
		showDayNames = Settings.loadPrefsInt(settings,appWidgetId,"showDayNames"+timezoneString,res.getInteger(R.integer.showDayNames));

		// set click listener for OK button
		findViewById(R.id.tab_button_done).setOnClickListener(doneClickListener);

		// set click listener for clear button
		findViewById(R.id.tab_button_clear).setOnClickListener(clearClickListener);

		// set checkboxes to current settings
		setupCheckbox(R.id.checkBoxUseDefaults,"useDefaults",useDefaults);
		// Every field must be loaded before these calls, because setupCheckbox and
		// setupTimeSpinner read useDefaults and renameZone to decide which controls start enabled.
		setupCheckbox(R.id.checkBoxRenameZone,"renameZone",renameZone);
		setupEditText(R.id.editTextZoneName,"zoneName",zoneName);
		setupTimeSpinner(R.id.spinnerAwakeFrom,"awakeFromTime",awakeFromTime);
		setupTimeSpinner(R.id.spinnerAwakeTo,"awakeToTime",awakeToTime);
		setupTimeSpinner(R.id.spinnerWorkFrom,"workFromTime",workFromTime);
		setupTimeSpinner(R.id.spinnerWorkTo,"workToTime",workToTime);
		setupCheckbox(R.id.checkBoxOverlapAwake,"showOverlapAwake",showOverlapAwake);
		setupCheckbox(R.id.checkBoxOverlapWork,"showOverlapWork",showOverlapWork);
		setupCheckbox(R.id.checkBoxShowLabels,"showLabels",showLabels);
		setupCheckbox(R.id.checkBoxShowDayNames,"showDayNames",showDayNames);
		
		// The current location has no fixed zone name, so the rename controls are hidden rather
		// than disabled.
		if (timezoneString.equals(Settings.CURRENT)) {
			timezoneTV.setText(res.getString(R.string.tabbed_settings__text_current_location));
			findViewById(R.id.checkBoxRenameZone).setVisibility(View.INVISIBLE);
			findViewById(R.id.editTextZoneName).setVisibility(View.INVISIBLE);
		} else {
			timezoneTV.setText(zoneNameDefault);
		}
		// update flag icon
		ImageView flagicon = (ImageView) findViewById(R.id.flagicon);
		try {
			// For the current location, show the flag of the device's default timezone.
			String flagZoneString = timezoneString;
			if(timezoneString.equals(Settings.CURRENT)){
				// The current location has no zone id of its own, so the device's default zone id
				// picks the flag.
				flagZoneString = TimeZone.getDefault().getID();
			}
			// timezone2flag maps the zone to a drawable name; getIdentifier returns 0 when no
			// drawable of that name exists in this package.
			int drawable_id =getResources().getIdentifier(getPackageName()+":drawable/"+jamCustomListAdapter.timezone2flag(flagZoneString, getResources(), packageName), null, null);		
			if (drawable_id != 0) {
				flagicon.setImageResource(drawable_id);
			} else {
				flagicon.setImageResource(R.drawable.flag_unknown);
			}
		} catch (Exception ex) { 
			flagicon.setImageResource(R.drawable.flag_unknown);
		}
	}

	/**
	 * Fills a spinner with 24 hour labels and keeps the matching hour field in step with the
	 * selection.
	 */
	private void setupTimeSpinner(int id, final String spinnerName, int startValue) {
		String[] hoursOfTheDay = {"01:00","02:00","03:00","04:00","05:00","06:00","07:00",
				"08:00","09:00","10:00","11:00","12:00","13:00 (1PM)","14:00 (2PM)","15:00 (3PM)",
				"16:00 (4PM)","17:00 (5PM)","18:00 (6PM)","19:00 (7PM)","20:00 (8PM)",
				"21:00 (9PM)","22:00 (10PM)","23:00 (11PM)","24:00 (12AM)"};
		Spinner spinner = (Spinner) findViewById(id);
		ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, hoursOfTheDay);
		timeAdapter.setDropDownViewResource(R.layout.spinner_drop);
		spinner.setAdapter(timeAdapter);
		// Stored hours are 1-based and positions are 0-based; for example, 7 selects position 6,
		// "07:00", and 24 selects "24:00 (12AM)".
		spinner.setSelection(startValue - 1);
		// Hours can be edited only when useDefaults is 2, meaning custom values are in use.
		spinner.setEnabled(useDefaults == 2);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// spinnerName chooses which field is written, and position + 1 turns the selection
				// back into the stored 1-to-24 hour.
				if (spinnerName.equals("awakeFromTime"))
				    awakeFromTime = position + 1;
				else if (spinnerName.equals("awakeToTime"))
				    awakeToTime = position + 1;
				else if (spinnerName.equals("workFromTime"))
				    workFromTime = position + 1;
				else if (spinnerName.equals("workToTime"))
				    workToTime = position + 1;
			}

			public void onNothingSelected(AdapterView<?> parentView) {      
			}
		});
	}
	
	/**
	 * Only sets the initial text; the typed name is read back from the view when done is pressed.
	 */
	private void setupEditText(int id, String editTextName, String startValue) {
		EditText editText = (EditText) findViewById(id);
		editText.setText(startValue);
	}

	/**
	 * Sets a checkbox from a 1/2 flag and routes later toggles back into the field named by
	 * checkboxName.
	 */
	private void setupCheckbox(int id, final String checkboxName, int startValue) {
		CheckBox checkbox = (CheckBox) findViewById(id);
		checkbox.setChecked(startValue == 1);
		// The useDefaults and renameZone boxes are always enabled, while the other four boxes
		// follow useDefaults like the spinners do.
		if (!checkboxName.equals("useDefaults") && 
				!checkboxName.equals("renameZone"))
			checkbox.setEnabled(useDefaults == 2);
		// The name field starts editable only when renaming is on.
		if (checkboxName.equals("renameZone"))
			findViewById(R.id.editTextZoneName).setEnabled(renameZone == 1);
		// A checked box stores 1 and an unchecked box stores 2, the same encoding that loading and
		// saving use.
		checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (checkboxName.equals("showOverlapAwake"))
					showOverlapAwake = (isChecked) ? 1 : 2;
				else if (checkboxName.equals("showOverlapWork"))
					showOverlapWork = (isChecked) ? 1 : 2;
				else if (checkboxName.equals("showLabels"))
					showLabels = (isChecked) ? 1 : 2;
				else if (checkboxName.equals("showDayNames"))
					showDayNames = (isChecked) ? 1 : 2;
				else if (checkboxName.equals("useDefaults")) {
					// Switching defaults on disables the four spinners and the four option boxes,
					// and switching it off enables them, matching the setup rule.
					useDefaults = (isChecked) ? 1 : 2;
					if (useDefaults == 1) {
						findViewById(R.id.spinnerAwakeFrom).setEnabled(false);
						findViewById(R.id.spinnerAwakeTo).setEnabled(false);
						findViewById(R.id.spinnerWorkFrom).setEnabled(false);
						findViewById(R.id.spinnerWorkTo).setEnabled(false);
						findViewById(R.id.checkBoxOverlapAwake).setEnabled(false);
						findViewById(R.id.checkBoxOverlapWork).setEnabled(false);
						findViewById(R.id.checkBoxShowLabels).setEnabled(false);
						findViewById(R.id.checkBoxShowDayNames).setEnabled(false);
					} else {
						findViewById(R.id.spinnerAwakeFrom).setEnabled(true);
						findViewById(R.id.spinnerAwakeTo).setEnabled(true);
						findViewById(R.id.spinnerWorkFrom).setEnabled(true);
						findViewById(R.id.spinnerWorkTo).setEnabled(true);
						findViewById(R.id.checkBoxOverlapAwake).setEnabled(true);
						findViewById(R.id.checkBoxOverlapWork).setEnabled(true);
						findViewById(R.id.checkBoxShowLabels).setEnabled(true);
						findViewById(R.id.checkBoxShowDayNames).setEnabled(true);
					}
				} else if (checkboxName.equals("renameZone")) {
					renameZone = (isChecked) ? 1 : 2;
					if (renameZone == 1) {
						findViewById(R.id.editTextZoneName).setEnabled(true);
					} else {
						// Turning renaming off also puts the default zone name back into the
						// field, so done saves that name rather than the custom one.
						findViewById(R.id.editTextZoneName).setEnabled(false);
						((EditText) findViewById(R.id.editTextZoneName)).setText(zoneNameDefault);
					}
				}
			}
		});		
	}

	// set up the listener for the done button
	View.OnClickListener doneClickListener = new View.OnClickListener() {
		public void onClick(View view) {

			// The listener is an inner object, so the activity itself is taken explicitly as the
			// Context for saving.
			Context context = settingsTimezone.this;

			// save checked settings
			Settings.savePrefInt(context, "useDefaults" + timezoneString, useDefaults, appWidgetId);
			Settings.savePrefInt(context, "renameZone" + timezoneString, renameZone, appWidgetId);
			
			// The name is the only value read from its view at save time, because no listener
			// tracks the edit text.
			zoneName = ((EditText) findViewById(R.id.editTextZoneName)).getText().toString();
			Settings.savePrefString(context, "zoneName" + timezoneString, zoneName, appWidgetId);
			
			// The hour fields already hold 1-based values written by the spinner listeners.
			Settings.savePrefInt(context, "awakeFromTime" + timezoneString, awakeFromTime, appWidgetId);
			Settings.savePrefInt(context, "awakeToTime" + timezoneString, awakeToTime, appWidgetId);
			Settings.savePrefInt(context, "workFromTime" + timezoneString, workFromTime, appWidgetId);
			Settings.savePrefInt(context, "workToTime" + timezoneString, workToTime, appWidgetId);

			// The four display flags are saved even while defaults are on, keeping whatever values
			// they had.
			Settings.savePrefInt(context, "showOverlapAwake" + timezoneString, showOverlapAwake, appWidgetId);
			Settings.savePrefInt(context, "showOverlapWork" + timezoneString, showOverlapWork, appWidgetId);
			Settings.savePrefInt(context, "showLabels" + timezoneString, showLabels, appWidgetId);
			Settings.savePrefInt(context, "showDayNames" + timezoneString, showDayNames, appWidgetId);
			// quit
			finish();
		}
	};

	// set up the listener for the clear button
	View.OnClickListener clearClickListener = new View.OnClickListener() {
		// setChecked runs the checkbox listeners when a box changes state, so the fields and
		// enabled states follow the reset values; spinner selections reach their fields through
		// onItemSelected, and nothing is stored until done.
		public void onClick(View view) {
			Resources res = getResources();
			((CheckBox) findViewById(R.id.checkBoxUseDefaults)).setChecked(res.getInteger(R.integer.useDefaults) == 1);
			((CheckBox) findViewById(R.id.checkBoxRenameZone)).setChecked(res.getInteger(R.integer.renameZone) == 1);
			((EditText) findViewById(R.id.editTextZoneName)).setText(zoneNameDefault);
			((Spinner) findViewById(R.id.spinnerAwakeFrom)).setSelection(res.getInteger(R.integer.awakeFromTime) - 1);
			((Spinner) findViewById(R.id.spinnerAwakeTo)).setSelection(res.getInteger(R.integer.awakeToTime) - 1);
			((Spinner) findViewById(R.id.spinnerWorkFrom)).setSelection(res.getInteger(R.integer.workFromTime) - 1);
			((Spinner) findViewById(R.id.spinnerWorkTo)).setSelection(res.getInteger(R.integer.workToTime) - 1);
			((CheckBox) findViewById(R.id.checkBoxOverlapAwake)).setChecked(res.getInteger(R.integer.showOverlapAwake) == 1);
			((CheckBox) findViewById(R.id.checkBoxOverlapWork)).setChecked(res.getInteger(R.integer.showOverlapWork) == 1);
			((CheckBox) findViewById(R.id.checkBoxShowLabels)).setChecked(res.getInteger(R.integer.showLabels) == 1);
			((CheckBox) findViewById(R.id.checkBoxShowDayNames)).setChecked(res.getInteger(R.integer.showDayNames) == 1);
			// A long toast confirms the reset, since the values are not yet saved.
			Toast.makeText(settingsTimezone.this, res.getString(R.string.text_times_reset), Toast.LENGTH_LONG).show();
		}
	};
}
