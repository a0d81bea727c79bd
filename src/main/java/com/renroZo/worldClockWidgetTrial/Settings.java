/*
 * Runs the configuration screen for one placed clock widget, across four tabs: zones, colours,
 * times and help. onCreate loads each setting for the launching widget id from the default shared
 * preferences into the activity's int fields, or takes resource defaults, and binds every control
 * to those fields. Listeners rewrite the fields as the user edits, and nothing is written back
 * until the done button succeeds. The zone picker is filled by compileHashMaps, which turns the
 * platform's time zone IDs into country and city choices. Chosen zone IDs collect in
 * selectedZones. On destroy, a refresh broadcast goes to the widget provider class that owns the
 * id.
 */
package com.renroZo.worldClockWidgetTrial;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;
import afzkl.development.colorpickerview.view.ColorPanelView;

import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.renroZo.dragNdrop.DragListener;
import com.renroZo.dragNdrop.DragNDropListView;
import com.renroZo.dragNdrop.DropListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

public class Settings extends TabActivity {
	private AdView adView;
	/**
	 * Sentinel stored in selectedZones in place of a zone ID for the device's own zone;
	 * compileHashMaps maps the special current-zone entry to it.
	 */
	public static String CURRENT = "CURRENT";
	/**
	 * Static, so it outlives this activity and is shared by every instance; a launch without
	 * extras keeps whatever id the previous launch left here.
	 */
	private static int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Exposes the widget id set by the most recent onCreate that had extras, or
	 * INVALID_APPWIDGET_ID if none has run.
	 */
	public static int getWidgetId() {
		return appWidgetId;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		WidgetHandler.debugLog("Settings.onCreate");
		super.onCreate(savedInstanceState);
		// Set first so that leaving by back or any path other than the done button reports a
		// cancelled configuration to the widget host; only doneClickListener replaces it with
		// RESULT_OK.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.settings_tabbed);

		adView = (AdView) this.findViewById(R.id.adView);
	    adView.setEnabled(true);
	    adView.setVisibility(View.VISIBLE);
		// Request test ads on the emulator
	    AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
	    // The builder marks the emulator as a test device, so ad requests from an emulator get
	    // test ads.
	    adView.loadAd(adRequest);
	    WidgetHandler.debugLog("Ads started");

		// Set appWidgetId to the value from the intent or INVALID_APPWIDGET_ID if not set
	    Intent intent = getIntent();
	    // getExtras can return null for a plain launch, in which case appWidgetId keeps its
	    // earlier value.
	    Bundle extras = intent.getExtras();
	    if (extras != null) {
	        appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
	                AppWidgetManager.INVALID_APPWIDGET_ID);
	    }

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Add the saved zones to the selectedZones arraylist
		if(prefs.getString("tzCodes"+String.valueOf(appWidgetId), null) != null)
		{
			// Zones are stored as one comma-joined string under "tzCodes" plus the widget id (see
			// implodeArray in doneClickListener), so splitting on commas restores the saved order.
			for (String tz : prefs.getString("tzCodes"+String.valueOf(appWidgetId), null).split(",")) {
				selectedZones.add(tz);
			}
		}
		// Called after the saved zones are added so the draggable list starts filled; it also
		// attaches the drag and drop listeners.
		updateSelectedList();  

		// Add in all the active colour prefs or defaults
		Resources res = this.getResources();
        // Each value comes from the key name with the widget id appended; a missing or zero stored
        // value falls back to the resource default shown in the last argument.
        labelColor 		= loadPrefsInt(prefs, appWidgetId, "labelColor", 	 res.getColor(R.color.labelColor));
        borderColor 	= loadPrefsInt(prefs, appWidgetId, "borderColor", 	 res.getColor(R.color.borderColor));
        numberColor 	= loadPrefsInt(prefs, appWidgetId, "numberColor", 	 res.getColor(R.color.numberColor));
        backColor 		= loadPrefsInt(prefs, appWidgetId, "backColor", 	 res.getColor(R.color.backColor));
        awakeColor 		= loadPrefsInt(prefs, appWidgetId, "awakeColor", 	 res.getColor(R.color.awakeColor));
        workColor 		= loadPrefsInt(prefs, appWidgetId, "workColor", 	 res.getColor(R.color.workColor));
        overLapAwakeColor 		= loadPrefsInt(prefs, appWidgetId, "overLapAwakeColor", 	 res.getColor(R.color.overLapAwakeColor));
        overLapWorkColor 		= loadPrefsInt(prefs, appWidgetId, "overLapWorkColor", 	 res.getColor(R.color.overLapWorkColor));
        timeColor		= loadPrefsInt(prefs, appWidgetId, "timeColor",  	 res.getColor(R.color.timeColor));
        awakeFromTime 	= loadPrefsInt(prefs, appWidgetId, "awakeFromTime",  res.getInteger(R.integer.awakeFromTime));
        awakeToTime 	= loadPrefsInt(prefs, appWidgetId, "awakeToTime",  	 res.getInteger(R.integer.awakeToTime));
        workFromTime 	= loadPrefsInt(prefs, appWidgetId, "workFromTime",   res.getInteger(R.integer.workFromTime));
        workToTime 		= loadPrefsInt(prefs, appWidgetId, "workToTime", 	 res.getInteger(R.integer.workToTime));
        showOverlapAwake= loadPrefsInt(prefs, appWidgetId, "showOverlapAwake", 	 res.getInteger(R.integer.showOverlapAwake));
        showOverlapWork = loadPrefsInt(prefs, appWidgetId, "showOverlapWork", 	 res.getInteger(R.integer.showOverlapWork));
        showLabels		= loadPrefsInt(prefs, appWidgetId, "showLabels",  	 res.getInteger(R.integer.showLabels));
        showDayNames	= loadPrefsInt(prefs, appWidgetId, "showDayNames",   res.getInteger(R.integer.showDayNames));
        tapSetting		= loadPrefsInt(prefs, appWidgetId, "tapSetting",   	 res.getInteger(R.integer.tapSetting));
        // Passing -1 makes loadPrefsInt read the bare key "showWidgetSizesTablet", so this one
        // setting is shared by all widgets; doneClickListener saves it the same way.
        showWidgetSizesTablet= loadPrefsInt(prefs, -1, "showWidgetSizesTablet",	  res.getInteger(R.integer.showWidgetSizesTablet));	// Set in prefs to -1 !
        
        dynamicResize	= loadPrefsInt(prefs, appWidgetId, "dynamicResize",  res.getInteger(R.integer.dynamicResize));
        flagOption		= loadPrefsInt(prefs, appWidgetId, "flagOption",  	 res.getInteger(R.integer.flagOption));
        maxAllowedZones	= loadPrefsInt(prefs, appWidgetId, "maxAllowedZones",res.getInteger(R.integer.defaultMaxZones));

		// Set up the tabs
		TabHost mTabHost = getTabHost();
		// Tab tags are compared by string in tabChangeListener and clearClickListener, so renaming
		// one here needs the same change there.
		mTabHost.addTab(mTabHost.newTabSpec("tabZones").setIndicator("", res.getDrawable(R.drawable.ic_launcher))
				.setContent(R.id.relativeLayoutZones));
		mTabHost.addTab(mTabHost.newTabSpec("tabColours").setIndicator("", res.getDrawable(R.drawable.ic_tab_colours))
				.setContent(R.id.ScrollViewLayoutColours));
		mTabHost.addTab(mTabHost.newTabSpec("tabTimes").setIndicator("", res.getDrawable(R.drawable.ic_tab_times))
				.setContent(R.id.ScrollViewLayoutTimes));
		mTabHost.addTab(mTabHost.newTabSpec("tabHelp").setIndicator("", res.getDrawable(R.drawable.ic_tab_help))
				.setContent(R.id.ScrollViewLayoutHelp));
		mTabHost.setCurrentTabByTag("tabZones");
		mTabHost.setOnTabChangedListener(tabChangeListener);
		// The help tab has no separate about button; tab_button_clear serves as both reset and
		// about, relabelled by tabChangeListener.
		findViewById(R.id.tab_button_done).setOnClickListener(doneClickListener);
		findViewById(R.id.button_add).setOnClickListener(addClickListener);
		findViewById(R.id.tab_button_clear).setOnClickListener(clearClickListener);
		findViewById(R.id.tableLayoutMarketRate).setOnClickListener(marketRateClickListener);
		findViewById(R.id.tableLayoutMarketOther).setOnClickListener(marketOtherClickListener);
		findViewById(R.id.tableLayoutForumLink).setOnClickListener(forumLinkClickListener);
		findViewById(R.id.tableLayoutEmailLink).setOnClickListener(emailLinkClickListener);
		
		
		// Set up the colour buttons
		setupColourPicker(R.id.buttonColourLabel,	labelColor, 	"labelColor"); 
		// Each call paints the panel with the loaded colour and builds that panel's own picker
		// dialog, keyed by the field name it writes back to.
		setupColourPicker(R.id.buttonColourBorder,  borderColor, 	"borderColor");
		setupColourPicker(R.id.buttonColourNumber, 	numberColor, 	"numberColor");
		setupColourPicker(R.id.buttonColourBack, 	backColor, 		"backColor");
		setupColourPicker(R.id.buttonColourAwake, 	awakeColor, 	"awakeColor");
		setupColourPicker(R.id.buttonColourWork, 	workColor, 		"workColor");
		setupColourPicker(R.id.buttonColourOverAwake, overLapAwakeColor, 	"overLapAwakeColor");
		setupColourPicker(R.id.buttonColourOverWork, overLapWorkColor, 	"overLapWorkColor");
		setupColourPicker(R.id.buttonColourTime, 	timeColor, 		"timeColor");

		// Set up the times spinners
		setupTimeSpinner(R.id.spinnerAwakeFrom,		"awakeFromTime", 	awakeFromTime); 
		// Times are stored 1 to 24; setupTimeSpinner shifts them to 0-based spinner positions.
		setupTimeSpinner(R.id.spinnerAwakeTo,	 	"awakeToTime",  	awakeToTime); 
		setupTimeSpinner(R.id.spinnerWorkFrom, 		"workFromTime", 	workFromTime); 
		setupTimeSpinner(R.id.spinnerWorkTo, 		"workToTime", 		workToTime); 

		// Set up the checkboxes
		setupCheckbox(R.id.checkBoxOverlapAwake, 		"showOverlapAwake", 		showOverlapAwake); 
		// Stored as 1 for checked and 2 for unchecked; setupCheckbox treats any value other than 1
		// as unchecked.
		setupCheckbox(R.id.checkBoxOverlapWork, 		"showOverlapWork", 		showOverlapWork);
		setupCheckbox(R.id.checkBoxShowLabels, 		"showLabels", 		showLabels);
		setupCheckbox(R.id.checkBoxShowDayNames, 	"showDayNames", 	showDayNames);
		setupCheckbox(R.id.checkBoxShowWidgetSizesTablet, 	"showWidgetSizesTablet", 	showWidgetSizesTablet);
		
		// Set up the drop downs
		String[] tapSettingArray = {
			res.getString(R.string.tabbed_settings__tap_setting_spinner_settings),
			res.getString(R.string.tabbed_settings__tap_setting_spinner_refresh_settings),
			res.getString(R.string.tabbed_settings__tap_setting_spinner_settings_refresh)
		};
		// tapSetting is 1-based, so stored value 1 selects the first string in this array and the
		// listener saves position+1.
		setupSpinnerStaticArray(R.id.spinnerTapSetting,	"tapSetting",		tapSetting, tapSettingArray);
		
		
		String[] flagOptionArray = {
			res.getString(R.string.tabbed_settings__flag_option_spinner_off),
			res.getString(R.string.tabbed_settings__flag_option_spinner_overlay),
			res.getString(R.string.tabbed_settings__flag_option_spinner_left),
			res.getString(R.string.tabbed_settings__flag_option_spinner_overlay_under)
		};
		setupSpinnerStaticArray(R.id.spinnerFlagOption,	"flagOption",		flagOption, flagOptionArray);

		// Widget resize
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
	    // The two resize choices show the current display width and height in brackets; the stored
	    // value is still only the 1-based position.
	    String[] dynamicResizeArray = {
				res.getString(R.string.tabbed_settings__dynamic_resize_off),
				res.getString(R.string.tabbed_settings__dynamic_resize_width)+" ("+windowManager.getDefaultDisplay().getWidth()+")",
				res.getString(R.string.tabbed_settings__dynamic_resize_height)+" ("+windowManager.getDefaultDisplay().getHeight()+")",
			};
		setupSpinnerStaticArray(R.id.spinnerDynamicResize,	"dynamicResize",		dynamicResize,dynamicResizeArray);

		// Figure out if any custom zone counts are saved
	    String[] itemArray;
	    // A third, middle entry is listed only when the saved count matches neither the default
	    // nor the top limit, so a custom count set elsewhere stays selectable.
	    if(maxAllowedZones != res.getInteger(R.integer.defaultMaxZones)
	    && maxAllowedZones != res.getInteger(R.integer.maxMaxZones) )
	    {
	    	itemArray = new String[] {
			   String.valueOf(res.getInteger(R.integer.defaultMaxZones)),
			   String.valueOf(maxAllowedZones),
			   String.valueOf(res.getInteger(R.integer.maxMaxZones))
	    	};
	    }
	    else
	    {
	    	itemArray = new String[] {
	 			   String.valueOf(res.getInteger(R.integer.defaultMaxZones)),
	 			   String.valueOf(res.getInteger(R.integer.maxMaxZones))
	 	    	};
	    }
	    // Holds a 1-based position because setupSpinnerStaticArray subtracts one; e.g. a saved
	    // count of 10 that differs from both limits yields three entries with "10" at index 1, so
	    // this becomes 2.
	    int maxAllowedZonesArrayStartIndex = 0;
	    // Compares as strings because itemArray holds string forms of the counts.
	    for(int x=0; x<itemArray.length; x++) { if( String.valueOf(maxAllowedZones).equals(itemArray[x]) ) { maxAllowedZonesArrayStartIndex=x+1; } }	    
		// Here the listener stores the parsed entry text rather than position+1, since the entries
		// are counts, not codes.
		setupSpinnerStaticArray(R.id.spinnerMaxAllowedZones,	"maxAllowedZones",	maxAllowedZonesArrayStartIndex, itemArray);
	    
	    
	    
	    
	    
	    
	    
	    
		// BEGIN City / Country dynamic lists
		// Generate the hashmaps (exposes global arrays and maps)
		compileHashMaps();

		// Create/populate the country array to use in the dropdown spinner
		String[] contStr = countryHash.toArray(new String[countryHash.size()]);
		// HashSet has no order, so the country names are sorted before going into the adapter.
		Arrays.sort(contStr);
		
		// Kept in fields because the add button and the search and country listeners all read or
		// replace their adapters.
		countrySpinner = (Spinner) findViewById(R.id.contSpinner);
		citySpinner = (Spinner) findViewById(R.id.citySpinner);

		ArrayAdapter<String> contArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, contStr);
		contArrayAdapter.setDropDownViewResource(R.layout.spinner_drop);
		countrySpinner.setAdapter(contArrayAdapter);

		// citysStr is still the empty initial array at this point, so the city spinner starts
		// empty until a country is selected.
		Arrays.sort(citysStr);

		ArrayAdapter<String> cityArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, citysStr);
		cityArrayAdapter.setDropDownViewResource(R.layout.spinner_drop);
		citySpinner.setAdapter(cityArrayAdapter);

		countrySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			// Rebuilds the city spinner from the set stored for the chosen country; a country with
			// no entry in cityHashMap leaves the city list unchanged.
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				String country = (String) countrySpinner.getSelectedItem();
				WidgetHandler.debugLog("contSpinner - onItemSelected: "+country);
				// Pull out the affected city list and repopulate the city dropdown
				if(cityHashMap.containsKey(country))
				{
					// The city set is copied into citysStr and sorted, since the HashSet itself
					// keeps no order.
					HashSet<String> citysHash = cityHashMap.get(country);
					citysStr = citysHash.toArray(new String[citysHash.size()]);
					Arrays.sort(citysStr);

					ArrayAdapter<String> cityArrayAdapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, citysStr);
					cityArrayAdapter.setDropDownViewResource(R.layout.spinner_drop);
					citySpinner.setAdapter(cityArrayAdapter);
				}
			}
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		// Set up the search box and associated listeners
		searchText = (EditText) findViewById(R.id.searchText);
		// Only onTextChanged does work; the other two callbacks are required by the interface.
		searchText.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s) {
	        }
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }
	        public void onTextChanged(CharSequence searchText, int start,int before, int count)
	        {
				// Rebuilds all three lookup structures with the typed text as filter, on every
				// keystroke.
				compileHashMaps(searchText);
				String[] contStr = countryHash.toArray(new String[countryHash.size()]);
				Arrays.sort(contStr);
				ArrayAdapter<String> contArrayAdapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, contStr);
				contArrayAdapter.setDropDownViewResource(R.layout.spinner_drop);
    			// With no matching country nothing can be selected, so the country listener cannot
    			// refresh the cities; giving the city spinner the same empty adapter clears its
    			// old entries.
    			if(contStr.length==0)
    			{
    				citySpinner.setAdapter(contArrayAdapter);    	
    			}
				countrySpinner.setAdapter(contArrayAdapter);
	        }
	    });
		findViewById(R.id.button_searchClear).setOnClickListener(searchClearClickListener);
		// Hides the soft keyboard on any editor action; returning false leaves the action to the
		// default handling as well.
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				return false;
		    }
		});
		// END City / Country dynamic lists	
	}

	/**
	 * Country name to the set of city names found under it, for the city spinner.
	 */
	HashMap<String, HashSet<String>> cityHashMap = new HashMap<String, HashSet<String>>();
	/**
	 * Key is the country, a slash and the city, exactly as the two spinners show them; the value
	 * is the full zone ID, or CURRENT for the device-zone entry.
	 */
	HashMap<String, String> countryCityToZoneHashMap = new HashMap<String, String>();
	/**
	 * Backing array of the city spinner, replaced whenever a country is chosen.
	 */
	String[] citysStr = {};
	/**
	 * Countries that passed the current filter; becomes the country spinner contents.
	 */
	HashSet<String> countryHash = new HashSet<String>();
	/**
	 * No filter, so every mappable zone is listed and the current-zone entry is added.
	 */
	public void compileHashMaps() {
		compileHashMaps("");
	}
	/**
	 * Clears and refills cityHashMap, countryCityToZoneHashMap and countryHash from the platform
	 * zone list, keeping only zones whose country or city contains the filter text.
	 */
	public void compileHashMaps(CharSequence filterText) {
		// Cleared first because each search rebuilds from scratch; stale entries would otherwise
		// survive a narrower filter.
		cityHashMap.clear();
		countryCityToZoneHashMap.clear();
		countryHash.clear();

		Resources res = getResources();
		
		// Spaces become underscores and case is dropped so typed text lines up with zone ID city
		// names; e.g. "new york" becomes "NEW_YORK" and matches the city "New_York".
		filterText=filterText.toString().replace(" ", "_");
		filterText=filterText.toString().toUpperCase(Locale.ENGLISH);

		// Sorted so cities are met in ID order, although the HashSets drop that order again.
		String[] allTimeZonesStr = TimeZone.getAvailableIDs();
		Arrays.sort(allTimeZonesStr);

		for (String timezone : allTimeZonesStr)
		{
			// IDs without a slash are skipped entirely by this loop; they can only appear through
			// the current-zone entry below.
			boolean contains = timezone.contains("/");
			try {
				if(contains)
				{
					// A string resource named after the zone gives its country; slash, minus and
					// plus are turned into underscores because they cannot appear in resource
					// names.
					String flagmapTimezone = timezone.replace("/", "_");	// Incase it contains a slash
					flagmapTimezone = flagmapTimezone.replace("-", "_");	// Incase it contains a minus - GMT-00
					flagmapTimezone = flagmapTimezone.replace("+", "_");	// Incase it contains a plus + GMT+00

					// getIdentifier returns 0 when no such string exists, and getText(0) then
					// throws Resources.NotFoundException, which the catch below logs; that zone is
					// left out.
					int resId = this.getResources().getIdentifier(getBaseContext().getPackageName()+":string/"+flagmapTimezone, null, null);	// returns 0 if not found
					String country = String.valueOf(res.getText(resId));
					// Everything after the first slash is the city, so
					// "America/Argentina/Buenos_Aires" gives the city "Argentina/Buenos_Aires".
					String city = timezone.split("/",2)[1];

					// Filter results based on search text
					Boolean filterPassed = false;
					if(filterText.toString() == "")
					{
						filterPassed = true;
					}
					else
					{
						// A zone passes if either its country or its city, normalised like the
						// filter, contains the filter text.
						if( country.toUpperCase(Locale.ENGLISH).replace(" ", "_").contains(filterText) )
						{  
							filterPassed=true;
						}
						if( city.toUpperCase(Locale.ENGLISH).replace(" ", "_").contains(filterText) )
						{  
							filterPassed=true;
						}
					}
					if(filterPassed)
					{
						// Duplicate countries collapse in the HashSet, and the same city under one
						// country is stored once.
						countryHash.add(country);
	
						if(cityHashMap.containsKey(country))
						{
							HashSet<String> citys = cityHashMap.get(country);
							citys.add(city);
							cityHashMap.put(country, citys);
						}
						else
						{
							HashSet<String> citys = new HashSet<String>();
							citys.add(city);
							cityHashMap.put(country, citys);
						}	
						// Zones that share a country and city overwrite each other here, so the
						// later ID in sorted order wins.
						countryCityToZoneHashMap.put(country+"/"+city, timezone);
					}
				}
			}
			catch(Exception e)
            {
            	// Only the log records a skipped zone; the loop goes on to the next ID.
            	WidgetHandler.debugLog("timezone>>country lookup failed for ["+timezone+"]:"+e.getMessage());
            } 
		}
		// Add in a special entry for the current zone at the top
		if(filterText.equals(""))
		{
			// Added only for an unfiltered list. The leading space in both labels sorts this entry
			// ahead of the letter-initial names when the arrays are sorted.
			String currentZone = TimeZone.getDefault().getID();
			// For a zone such as "Europe/London" this yields the label text followed by "[Europe]"
			// for the country and "[London]" for the city.
			String currentCountry = " "+ res.getString(R.string.tabbed_settings__text_current_country) +" [";
			String currentCity = " "+ res.getString(R.string.tabbed_settings__text_current_city) +" [";
			WidgetHandler.debugLog("currentZone ["+currentZone+"]" );
			
			// Only the first slash splits the ID, matching the city split used in the main loop.
			if(currentZone.contains("/")) {
				currentCountry+=currentZone.split("/",2)[0]+"]";
				currentCity+=currentZone.split("/",2)[1]+"]";
			}
			else
			{
				// A slash-free ID has no region part, so its country comes from the same string
				// resource lookup and its city shows as unknown.
				currentCountry += lookupCountry(currentZone)+"]";
				currentCity += "Unknown]";
			}
			
			// Mapped to CURRENT rather than the zone ID, so the saved list stores the sentinel
			// instead of a fixed zone.
			countryHash.add(currentCountry);
			
			HashSet<String> citys = new HashSet<String>();
			citys.add(currentCity);
			cityHashMap.put(currentCountry, citys);	
			countryCityToZoneHashMap.put(currentCountry+"/"+currentCity, CURRENT);
		}
	}
	/**
	 * Same resource-name mapping as compileHashMaps, but a missing resource returns "Unknown"
	 * instead of throwing.
	 */
	private String lookupCountry(String timezone) {
		String flagmapTimezone = timezone.replace("/", "_");	// Incase it contains a slash
		flagmapTimezone = flagmapTimezone.replace("-", "_");	// Incase it contains a minus - GMT-00
		flagmapTimezone = flagmapTimezone.replace("+", "_");	// Incase it contains a plus + GMT+00
		int resId = this.getResources().getIdentifier(getBaseContext().getPackageName()+":string/"+flagmapTimezone, null, null);	// returns 0 if not found
		String country = "Unknown";
		try {
			country = String.valueOf(getResources().getText(resId));
		}
		catch (Exception ex) {
			country = "Unknown";
		}
		return country;
	}

	/**
	 * Set up a checkbox with a value and a click handler
	 * @param checkBoxId
	 * @param checkboxName Variable name to use
	 * @param startValue  1 to start checked
	 */
	private void setupCheckbox(int checkBoxId, final String checkboxName, int startValue)
	{
		// The listener below picks the field to update by comparing checkboxName, so a new
		// checkbox needs its own branch.
		CheckBox checkbox = (CheckBox) findViewById(checkBoxId);
		// Only 1 counts as checked; the listener writes 1 or 2 back.
		checkbox.setChecked( (startValue==1)? true : false );
		// setChecked above runs before this listener is attached, so setting the starting state
		// does not trigger it.
		checkbox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(checkboxName.equals("showOverlapAwake"))
				{
			    	showOverlapAwake = ( isChecked ) ? 1:2;
				}
				else if(checkboxName.equals("showOverlapWork"))
				{
			    	showOverlapWork = ( isChecked ) ? 1:2;
				}
				else if(checkboxName.equals("showLabels"))
				{
			    	showLabels = ( isChecked ) ? 1:2;
				}
				else if(checkboxName.equals("showDayNames"))
				{
			    	showDayNames = ( isChecked ) ? 1:2;
				}
				else if(checkboxName.equals("showWidgetSizesTablet"))
				{
			    	// This value also enables or disables two widget provider components when
			    	// saved, hence the notice to the user.
			    	showWidgetSizesTablet = ( isChecked ) ? 1:2;
			    	Resources res = Settings.this.getResources();
			    	Toast.makeText( getBaseContext(), res.getString(R.string.text_widget_setting_please_reboot), Toast.LENGTH_LONG).show();																						
				}
			}
		});
	}
	
	/**
	 * startValue is the 1-based stored value; each listener branch stores position+1, except
	 * maxAllowedZones, which stores the parsed entry text.
	 */
	private void setupSpinnerStaticArray(int spinnerId, final String spinnerName, int startValue, final String[] staticArray)
	{
		Spinner spinner = (Spinner) findViewById(spinnerId);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, staticArray);
		arrayAdapter.setDropDownViewResource(R.layout.spinner_drop);
		spinner.setAdapter(arrayAdapter);
		// E.g. a stored 3 selects position 2; a startValue of 0 passes -1 here.
		spinner.setSelection(startValue-1);
		// Attached after setSelection, so the dispatch below is by spinnerName and a new spinner
		// needs its own branch.
		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if(spinnerName.equals("tapSetting"))
				{
					tapSetting = position+1;
				}
				else if(spinnerName.equals("dynamicResize"))
				{
					dynamicResize = position+1;
				}
				else if(spinnerName.equals("flagOption"))
				{
					flagOption = position+1;
				}
				else if(spinnerName.equals("maxAllowedZones"))
				{
			    	Resources res = Settings.this.getResources();
					Integer selectedValue = Integer.parseInt(staticArray[position]);	// look at the array not raw int as that could be adjusted
					// Warns only when the selection changes to a count above the default; choosing
					// the default or lower is silent. The Integer unboxes for both comparisons.
					if(maxAllowedZones != selectedValue && selectedValue > res.getInteger(R.integer.defaultMaxZones) )
					{						
						Toast.makeText(getBaseContext(), res.getString(R.string.text_max_zones_warning), Toast.LENGTH_LONG).show();																						
					}
					maxAllowedZones = selectedValue;
				}
			}
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}
	
	/**
	 * Maps hour values 1 to 24 onto spinner positions 0 to 23 and writes position+1 back into the
	 * field named by spinnerName.
	 */
	private void setupTimeSpinner(int spinnerId, final String spinnerName, int startValue)
	{
		// Index 0 is "01:00" and index 23 is "24:00", so the stored hour equals the position plus
		// one; e.g. a stored 9 shows "09:00".
		String[] hoursOfTheDay = { "01:00", "02:00", "03:00", "04:00", "05:00", "06:00", "07:00", "08:00", "09:00", "10:00", 
				"11:00", "12:00", "13:00 (1PM)", "14:00 (2PM)", "15:00 (3PM)", "16:00 (4PM)", "17:00 (5PM)", "18:00 (6PM)",
				"19:00 (7PM)", "20:00 (8PM)", "21:00 (9PM)", "22:00 (10PM)", "23:00 (11PM)", "24:00 (12AM)" };
			
		Spinner spinner = (Spinner) findViewById(spinnerId);
		ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, hoursOfTheDay);
		timeAdapter.setDropDownViewResource(R.layout.spinner_drop);
		spinner.setAdapter(timeAdapter);
		spinner.setSelection(startValue-1);
		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if(spinnerName.equals("awakeFromTime"))
				{
					awakeFromTime = position+1;
				}
				else if(spinnerName.equals("awakeToTime"))
				{
					awakeToTime = position+1;
				}
				else if(spinnerName.equals("workFromTime"))
				{
					workFromTime = position+1;
				}
				else if(spinnerName.equals("workToTime"))
				{
					workToTime = position+1;
				}
			}
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}

	// Integer prefs. An appWidgetId of -1 reads the global (unsuffixed) pref
	public static int loadPrefsInt(SharedPreferences prefs, int appWidgetId, String prefName, int defaultValue)
	{
		// The default is returned whenever the per-widget branch finds nothing usable.
		int prefValue = defaultValue;
		// -1 is the global marker: the key is used as is, with no id suffix.
		if(appWidgetId==-1)
		{
			prefValue = prefs.getInt(prefName,defaultValue);
		} 
		else
		{ 
			// A stored 0 is treated the same as no key, so it reads back as the default; e.g.
			// "labelColor42" holding 0 yields the resource colour.
			if(prefs.getInt(prefName+String.valueOf(appWidgetId),0) != 0)
			{
				prefValue = prefs.getInt(prefName+String.valueOf(appWidgetId),defaultValue);
			}				
		}
		return prefValue;
	}
	// String prefs. An appWidgetId of -1 reads the global (unsuffixed) pref
	public static String loadPrefsString(SharedPreferences prefs, int appWidgetId, String prefName, String defaultValue)
	{
		// Mirrors loadPrefsInt, with an empty string playing the part of zero.
		String prefValue = defaultValue;
		// -1 reads the bare key, as in loadPrefsInt.
		if(appWidgetId==-1)
		{
			prefValue = prefs.getString(prefName,defaultValue);
		} 
		else
		{ 
			// A missing or empty per-widget string falls back to defaultValue.
			if(!prefs.getString(prefName+String.valueOf(appWidgetId),"").equals(""))
			{
				prefValue = prefs.getString(prefName+String.valueOf(appWidgetId),defaultValue);
			}				
		}
		return prefValue;
	}
	
    // Ask the configured widget to refresh
    @Override
    public void onDestroy() {
        // Runs on every destroy, whether the user saved or cancelled, so the widget always gets a
        // refresh request.
        super.onDestroy();

		// The ad view is released here, as the ads library requires when its host is destroyed.
		if (adView != null) { adView.destroy(); WidgetHandler.debugLog("Ads destroyed"); } 

        // Reads the id from this instance's own intent rather than the static field, which a later
        // launch could have changed.
        if(getIntent() != null && getIntent().hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID))
		{
			// Get widgetId from extra
	        int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// The provider class name of the widget decides which receiver gets the refresh.
			String widgetClass="";
			try {
				AppWidgetManager mgr = AppWidgetManager.getInstance(getApplicationContext());
				// If the id has no widget info, getAppWidgetInfo yields null and the field access
				// throws; the catch logs and returns without broadcasting.
				widgetClass = mgr.getAppWidgetInfo(widgetId).provider.getClassName();
			} catch(Exception e) {
				WidgetHandler.debugLog("onDestroy-widgetId:"+String.valueOf(widgetId)+" [Unable to find packageName."+e.getMessage() + "]");	
				return;
			}

			WidgetHandler.debugLog("onDestroy:"+widgetClass);
			Intent update;
			// Provider classes are matched by the package name plus a fixed class suffix; any
			// other provider falls through to WidgetHandler.
			String packageName = getBaseContext().getPackageName();
			if(widgetClass.equals(packageName+".Widget")) 	{ update = new Intent(this, Widget.class); } 
			else if(widgetClass.equals(packageName+".Widget4x2")) 	{ update = new Intent(this, Widget4x2.class); } 
			else if(widgetClass.equals(packageName+".Widget2x1")) { update = new Intent(this, Widget2x1.class); } 
			else { update = new Intent(this, WidgetHandler.class); WidgetHandler.debugLog("onDestroy catch all triggered"); }
			// The REFRESH action is what the receiver acts on; the explicit class targets one
			// receiver only.
			update.setAction(WidgetHandler.REFRESH);
			sendBroadcast(update);
		}
    }
    
    // draws selectedZones List
	private void updateSelectedList() {
		// A new adapter is built over selectedZones each time, so every add, clear or load redraws
		// the list.
		DragNDropListView selectedZonesList = (DragNDropListView) findViewById(R.id.selectedZones);
		// The adapter is given selectedZones itself, so moves made by its onDrop act on the same
		// list that doneClickListener saves.
		jamCustomListAdapter jcla = new jamCustomListAdapter(this, selectedZones);
		selectedZonesList.setAdapter(jcla);
		if (selectedZonesList instanceof DragNDropListView) {
		    // Attached on every redraw along with the new adapter.
		    selectedZonesList.setDropListener(mDropListener);
		    selectedZonesList.setDragListener(mDragListener);
		}
    	jcla.notifyDataSetChanged();
	}

    
    
    // Current setting values, loaded in onCreate and saved by doneClickListener
    int labelColor;
    /**
     * Fields hold the settings while the screen is open; listeners update them, and only
     * doneClickListener persists them.
     */
    int borderColor;
    int numberColor;
    int backColor;
    int awakeColor;
    int workColor;
    int overLapAwakeColor; 
    int overLapWorkColor;
    int timeColor;
    int awakeFromTime;
    int awakeToTime ;
    int workFromTime;
    int workToTime;
    int showOverlapAwake;
    int showOverlapWork;
    int showLabels;
    int showDayNames;
    int tapSetting;
    int showWidgetSizesTablet;
    int dynamicResize;
    int flagOption;
    int maxAllowedZones;
    
    // Shared widget references used by the listeners
    Spinner countrySpinner = null;
    /**
     * Both are set in onCreate and stay null until then.
     */
    Spinner citySpinner = null;
    EditText searchText = null;
    
    // Clears the search box
    View.OnClickListener searchClearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Setting empty text triggers the search TextWatcher, which rebuilds the unfiltered
        	// lists, current-zone entry included.
        	searchText = (EditText) findViewById(R.id.searchText);
        	searchText.setText("");
        }
    };
    
    /**
     * The one bottom button resets the open tab's settings, except on the help tab where it shows
     * version info; its label is switched here to match.
     */
    TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabName) {
			
	    	Button clearButton = (Button)findViewById(R.id.tab_button_clear);
	    	Resources res = Settings.this.getResources();	    			
			if(tabName.equals("tabHelp"))
			{
				clearButton.setText( res.getString(R.string.tabbed_settings__button_about) );	
			}
			else
			{
				clearButton.setText( res.getString(R.string.tabbed_settings__button_reset) );
			}
		}
	};
    
    /**
     * Adds the zone for the chosen country and city to the end of selectedZones; the same zone can
     * be added more than once.
     */
    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			// Both values are the spinner labels, so their joined form matches the keys built in
			// compileHashMaps.
			String country = (String) countrySpinner.getSelectedItem();
			String city = (String) citySpinner.getSelectedItem();
			// With an empty spinner the key is not found and nothing is added; the list is still
			// redrawn.
			if(countryCityToZoneHashMap.containsKey(country+"/"+city))
			{
				String timezone = countryCityToZoneHashMap.get(country+"/"+city);
				selectedZones.add(timezone);
			}
			// Counts are not checked here; doneClickListener enforces the maximum on save.
			updateSelectedList();  
        }
    };
    
    /**
     * Ordered zone IDs (or CURRENT) for this widget; their order is the saved order, as shown and
     * as rearranged by drag and drop.
     */
    ArrayList<String> selectedZones = new ArrayList<String>();
    
	/**
	 * Hides the dragged row and its move handle and tints it while it is moved, then restores both
	 * when the drag stops.
	 */
	private DragListener mDragListener = new DragListener() 
	{
		// Fixed tint applied to the dragged row.
		int backgroundColor = 0xE0103010;
		int defaultBackgroundColor;
		
		public void onDrag(int x, int y, ListView listView) {
		}
		
		public void onStartDrag(View itemView) {
			itemView.setVisibility(View.INVISIBLE);
			// Saved at drag start so onStopDrag can put the row's background back.
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(backgroundColor);
			ImageView iv = (ImageView)itemView.findViewById(R.id.btnMove);
			if ( iv != null ) iv.setVisibility(View.INVISIBLE);
		}
		
		// Reverses every change made in onStartDrag.
		public void onStopDrag(View itemView) {
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(defaultBackgroundColor);
			ImageView iv = (ImageView)itemView.findViewById(R.id.btnMove);
			if ( iv != null ) iv.setVisibility(View.VISIBLE);
		}
	};
	
	private DropListener mDropListener = new DropListener() {
		// from and to are row positions in the selected list, passed on to the adapter's onDrop.
		public void onDrop(int from, int to) {
			ListView selectedZonesList = (ListView) findViewById(R.id.selectedZones);
			ListAdapter adapter = selectedZonesList.getAdapter();
			// The guard skips any adapter type other than the one updateSelectedList installs.
			if (adapter instanceof jamCustomListAdapter) {
				((jamCustomListAdapter)adapter).onDrop(from, to);
				selectedZonesList.invalidateViews();
			}
		}
	};
	
	// Clear the currently open tab's content; on the help tab show the app version
	View.OnClickListener clearClickListener = new View.OnClickListener() {
        // Branches on the current tab tag; each reset touches only that tab's settings.
        @Override
        public void onClick(View v) {
        	// Resets apply to the fields at once but reach the preferences only when done is
        	// pressed.
        	TabHost mTabHost = getTabHost();
        	String currentTab = mTabHost.getCurrentTabTag();
        	Resources res = getResources();    			
        	// Emptying the zones means done will refuse to save until a zone is added again.
        	if(currentTab.equals("tabZones"))
        	{
    			// Only the list is emptied; the search text and the spinners stay as they were.
    			selectedZones.clear();
    			updateSelectedList();  
    			Toast.makeText( Settings.this , res.getString(R.string.text_zones_reset), Toast.LENGTH_LONG).show();																						
        	}
        	else if(currentTab.equals("tabColours"))
        	{
        		((ColorPanelView) findViewById( R.id.buttonColourLabel )).setColor(res.getColor(R.color.labelColor));
        		((ColorPanelView) findViewById( R.id.buttonColourBorder )).setColor(res.getColor(R.color.borderColor));
        		((ColorPanelView) findViewById( R.id.buttonColourNumber )).setColor(res.getColor(R.color.numberColor));
        		((ColorPanelView) findViewById( R.id.buttonColourBack )).setColor(res.getColor(R.color.backColor));
        		((ColorPanelView) findViewById( R.id.buttonColourAwake )).setColor(res.getColor(R.color.awakeColor));
        		((ColorPanelView) findViewById( R.id.buttonColourWork )).setColor(res.getColor(R.color.workColor));
        		((ColorPanelView) findViewById( R.id.buttonColourOverAwake )).setColor(res.getColor(R.color.overLapAwakeColor));
        		((ColorPanelView) findViewById( R.id.buttonColourOverWork )).setColor(res.getColor(R.color.overLapWorkColor));
        		((ColorPanelView) findViewById( R.id.buttonColourTime )).setColor(res.getColor(R.color.timeColor));
        		// The panels above only show colours, so each field is also reset here; otherwise
        		// done would save the old values.
        		labelColor = res.getColor(R.color.labelColor);
                borderColor = res.getColor(R.color.borderColor);
                numberColor = res.getColor(R.color.numberColor);
                backColor = res.getColor(R.color.backColor);
                awakeColor = res.getColor(R.color.awakeColor);
                workColor = res.getColor(R.color.workColor);
                overLapAwakeColor = res.getColor(R.color.overLapAwakeColor);
                overLapWorkColor = res.getColor(R.color.overLapWorkColor);
                timeColor = res.getColor(R.color.timeColor);
    			Toast.makeText( Settings.this , res.getString(R.string.text_colours_reset), Toast.LENGTH_LONG).show();																						
        	}
        	else if(currentTab.equals("tabTimes"))
        	{
    			((Spinner) findViewById( R.id.spinnerAwakeFrom )).setSelection(res.getInteger(R.integer.awakeFromTime)-1);
    			((Spinner) findViewById( R.id.spinnerAwakeTo )).setSelection(res.getInteger(R.integer.awakeToTime)-1);
    			((Spinner) findViewById( R.id.spinnerWorkFrom )).setSelection(res.getInteger(R.integer.workFromTime)-1);
    			((Spinner) findViewById( R.id.spinnerWorkTo )).setSelection(res.getInteger(R.integer.workToTime)-1);
    			((CheckBox) findViewById( R.id.checkBoxOverlapAwake )).setChecked( (res.getInteger(R.integer.showOverlapAwake)==1)?true:false );
    			((CheckBox) findViewById( R.id.checkBoxOverlapWork )).setChecked( (res.getInteger(R.integer.showOverlapWork)==1)?true:false );;
    			((CheckBox) findViewById( R.id.checkBoxShowLabels )).setChecked( (res.getInteger(R.integer.showLabels)==1)?true:false );
    			((CheckBox) findViewById( R.id.checkBoxShowDayNames )).setChecked( (res.getInteger(R.integer.showDayNames)==1)?true:false );
    			((Spinner) findViewById( R.id.spinnerTapSetting )).setSelection(res.getInteger(R.integer.tapSetting)-1);
    			((CheckBox) findViewById( R.id.checkBoxShowWidgetSizesTablet )).setChecked( (res.getInteger(R.integer.showWidgetSizesTablet)==1)?true:false );
    			((Spinner) findViewById( R.id.spinnerDynamicResize )).setSelection(res.getInteger(R.integer.dynamicResize)-1);
    			((Spinner) findViewById( R.id.spinnerFlagOption )).setSelection(res.getInteger(R.integer.flagOption)-1);
    			// The fields follow the spinner and checkbox changes above through the listeners
    			// bound during setup.
    			Toast.makeText( Settings.this , res.getString(R.string.text_times_reset), Toast.LENGTH_LONG).show();																						
        	}
        	else if(currentTab.equals("tabHelp"))
        	{
    			// Shows the app name and the "name[code]" version from getAppVersion.
    			Toast.makeText( Settings.this , res.getString(R.string.app_name)+"\n"+res.getString(R.string.text_version) +" :"+ getAppVersion(getBaseContext()) +" :-)", Toast.LENGTH_LONG).show();																						
        	}
        }
    };
    
    // About tab items
    View.OnClickListener marketRateClickListener = new View.OnClickListener() {
        // Tries the market link first and falls back to the https link if starting that activity
        // throws, e.g. when nothing can open the market scheme.
        @Override
       public void onClick(View v) {
        	Resources res = Settings.this.getResources();	    			
        	// Both links come from string resources, so they can change without touching this
        	// code.
        	try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(R.string.marketLinkRate)));
				startActivity(intent);        	
        	} catch(Exception e)
        	{
    			WidgetHandler.debugLog("marketRateClickListener failed:"+e.getMessage());
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(R.string.marketLinkHTTPS)));
				startActivity(intent);
        	}
       }
    };
    
    /**
     * Same fallback as the rate link, opening the other-apps link first.
     */
    View.OnClickListener marketOtherClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View t) {
        	Resources res = Settings.this.getResources();	    			
        	try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(R.string.marketLinkOther)));
				startActivity(intent);
        	} catch(Exception e)
        	{
    			WidgetHandler.debugLog("marketOtherClickListener failed:"+e.getMessage());
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(R.string.marketLinkHTTPS)));
				startActivity(intent);
        	}
        }
    };
    
    /**
     * Opens the forum link in whatever app handles the view intent.
     */
    View.OnClickListener forumLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	Resources res = Settings.this.getResources();	    			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(R.string.forumLink)));
			startActivity(intent);
        }
    };
    
    View.OnClickListener emailLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	Resources res = Settings.this.getResources();	    			
			// The mail body gets device details from getPhoneInfo below a separator line, with
			// empty lines left above for the user's message.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"+ res.getString(R.string.supportEmailLink) +"?subject=World Clock Widget Trial support&body=\n\n\n---\n"+getPhoneInfo(getBaseContext()) ));
			startActivity(intent);
         }
    };
    
    /**
     * Saves nothing unless the list holds at least one zone and no more than maxAllowedZones;
     * otherwise it only shows a toast and the screen stays open.
     */
    View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			// Validate the zone count, then save the settings for this widget
			Context context = Settings.this;
        	Resources res = Settings.this.getResources();
			// An empty list would store an empty zone string, so saving is blocked.
			if(selectedZones.size() == 0 )
			{
				Toast.makeText( context , res.getString(R.string.text_no_zones_selected), Toast.LENGTH_SHORT).show();
			}
			else if(selectedZones.size() > maxAllowedZones )
			{
				Toast.makeText( context , res.getString(R.string.text_max_zones1) + " " + String.valueOf(maxAllowedZones) +" "+ res.getString(R.string.text_max_zones2), Toast.LENGTH_LONG).show();
			}
			else
			{
				// Save the values
		    	savePrefInt(context,"labelColor", labelColor, appWidgetId);
		    	// Every int setting is written under its key with the widget id appended, matching
		    	// what onCreate reads back through loadPrefsInt.
		    	savePrefInt(context,"borderColor", borderColor, appWidgetId);
		    	savePrefInt(context,"numberColor", numberColor, appWidgetId);
		    	savePrefInt(context,"backColor", backColor, appWidgetId);
		    	savePrefInt(context,"awakeColor", awakeColor, appWidgetId);
		    	savePrefInt(context,"workColor", workColor, appWidgetId);
		    	savePrefInt(context,"overLapAwakeColor", overLapAwakeColor, appWidgetId);
		    	savePrefInt(context,"overLapWorkColor", overLapWorkColor, appWidgetId);
		    	savePrefInt(context,"timeColor", timeColor, appWidgetId);
		    	savePrefInt(context,"awakeFromTime", awakeFromTime, appWidgetId);
		    	savePrefInt(context,"awakeToTime", awakeToTime, appWidgetId);
		    	savePrefInt(context,"workFromTime", workFromTime, appWidgetId);
		    	savePrefInt(context,"workToTime", workToTime, appWidgetId);
		    	savePrefInt(context,"showOverlapAwake", showOverlapAwake, appWidgetId);
		    	savePrefInt(context,"showOverlapWork", showOverlapWork, appWidgetId);
		    	savePrefInt(context,"showLabels", showLabels, appWidgetId);
		    	savePrefInt(context,"showDayNames", showDayNames, appWidgetId);
		    	savePrefInt(context,"tapSetting", tapSetting, appWidgetId);
		    	WidgetHandler.debugLog("tapSetting"+String.valueOf(tapSetting));
		    	// Written as a global key with -1, as onCreate reads it.
		    	savePrefInt(context,"showWidgetSizesTablet", showWidgetSizesTablet, -1);	// Special global -1
		    	savePrefInt(context,"dynamicResize", dynamicResize, appWidgetId); 
		    	savePrefInt(context,"flagOption", flagOption, appWidgetId); 
		    	savePrefInt(context,"maxAllowedZones", maxAllowedZones, appWidgetId); 
		    	
		    	// The platform's enabled and disabled component states are 1 and 2, which is why
		    	// the checkbox values can be passed straight through.
		    	final PackageManager pm = getBaseContext().getPackageManager();
		    	
		    	// showWidgetSizesTablet 1/2 is used directly as the enabled/disabled component state
		    	pm.setComponentEnabledSetting(new ComponentName(getApplicationContext(), Widget4x2.class),
			    	   (showWidgetSizesTablet), 									              PackageManager.DONT_KILL_APP);
		    	// DONT_KILL_APP keeps the process running while the two providers are switched on
		    	// or off.
		    	pm.setComponentEnabledSetting(new ComponentName(getApplicationContext(), Widget2x1.class),
	    			   showWidgetSizesTablet,   										          PackageManager.DONT_KILL_APP);										      

		    	// Joined with commas so onCreate can split it back in the same order.
		    	String tzCodes = implodeArray(selectedZones.toArray(new String[selectedZones.size()]), ",");
				// savePrefString always appends the id, so this key is per widget.
				savePrefString(context,"tzCodes", tzCodes, appWidgetId);
				
				// Return the widget id from the launching intent
				Intent intent = getIntent();
				// The result must carry the widget id for the host to finish placing the widget.
				Bundle extras = intent.getExtras();
				if (extras != null) {
			        // A local reread of the id from the intent, shadowing the static field.
			        int appWidgetId = extras.getInt(
			                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
					Intent resultValue = new Intent();
			        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			        setResult(RESULT_OK, resultValue);
					WidgetHandler.debugLog("OnClickListener RESULT_OK");
				}
				else
				{
					// A launch without extras, such as opening settings directly, still returns
					// RESULT_OK, just without an id.
					setResult(RESULT_OK);
					WidgetHandler.debugLog("OnClickListener extras null");					
				}
				// Finishing leads to onDestroy, which sends the refresh broadcast.
				finish();
			}
        }
    };
    
	/**
	 * Joins the elements with the glue between them; e.g. {"A","B","C"} with "," gives "A,B,C",
	 * and an empty array gives "".
	 */
	public static String implodeArray(String[] inputArray, String glueString) {
		String output = "";
		// The first element goes in without glue so the result has no leading separator.
		if (inputArray.length > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(inputArray[0]);					// begin with first element
			for (int i=1; i<inputArray.length; i++) {	// join remaining elements
				sb.append(glueString);
				sb.append(inputArray[i]);
			}
			output = sb.toString();
		}
		return output;
	}
    
	/**
	 * The key is always prefName plus the id, even for -1, unlike savePrefInt.
	 */
	static void savePrefString(Context context, String prefName, String prefValue, int appWidgetId)
	{
    	SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// commit writes synchronously, so the value is stored before doneClickListener calls
		// finish.
		prefs.putString(prefName+String.valueOf(appWidgetId), prefValue);
		prefs.commit();
	}
 
	/**
	 * Shares the -1 convention with loadPrefsInt: -1 writes the bare key, any other id is
	 * appended.
	 */
	static void savePrefInt(Context context, String prefName, int prefValue, int appWidgetId)
	{
    	SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
    	// Each call opens and commits its own editor, so the many calls in doneClickListener each
    	// write separately.
    	if(appWidgetId==-1)
    	{
    		prefs.putInt(prefName, prefValue);
    	} else
    	{ 	prefs.putInt(prefName+String.valueOf(appWidgetId), prefValue); }
		prefs.commit();
	}
	
	/**
	 * Returns the version name followed by the version code in brackets, e.g. "1.2[12]", or
	 * "Error" plus the message if the package is not found.
	 */
	public static String getAppVersion(Context context)
    {
    	String app_version, app_version_code;
    	try
    	{
    		// Flags 0 is enough since only the version fields are read.
    		PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    		app_version = pi.versionName;
    		app_version_code = String.valueOf(pi.versionCode);
    	}
		catch (PackageManager.NameNotFoundException e)
		{
    		return "Error"+e.getMessage();
		}
		// versionCode is turned into a string so the two parts join directly.
		return app_version+"["+app_version_code+"]";
    }

    /**
     * Builds the newline-separated key:value block used as the support mail body.
     */
    public static String getPhoneInfo(Context context) {
    	String phone_model=Build.MODEL;
    	String android_version=Build.VERSION.RELEASE;
    	String app_packagename;
    	try
    	{
      		// Any lookup failure is folded into the text instead of aborting the report.
      		PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    		app_packagename = pi.packageName;
    	}
    	catch (PackageManager.NameNotFoundException e)
    	{
    		app_packagename = "Error"+e.getMessage();
    	}
    	String phone_timezone_id;
    	String phone_timezone_name = "unknown";
    	try {
    		// Both the ID and the display name come from the default zone; the display name uses
    		// the default locale.
    		phone_timezone_id = TimeZone.getDefault().getID();
    		phone_timezone_name = TimeZone.getDefault().getDisplayName(Locale.getDefault());
	    	} 
    	catch (Exception e) {
    		phone_timezone_id = app_packagename = "Error"+e.getMessage();
	    	} 
	    // Each line is "key:value", so the report stays readable in a plain mail.
	    String phone_info = 
	    	"phone_model:"+phone_model+
	    	"\nandroid_version:"+android_version+
	    	"\napp_version:"+getAppVersion(context)+
	    	"\napp_packagename:"+app_packagename+
	    	"\ntimezone_id:"+phone_timezone_id+
	    	"\ntimezone_name:"+phone_timezone_name;
	    return phone_info;
    }
    
    /**
     * Shows the starting colour on the panel and builds one picker dialog for that panel, opened
     * by tapping the panel; OK writes the chosen colour into the field named by colorVarName.
     */
    private void setupColourPicker(final int buttonId, int color, final String colorVarName)
    {
		((ColorPanelView) findViewById(buttonId)).setColor(color);

		// -- Setup ColorPickerDialog into a button press event.
		final ColorPickerDialog colorPicker = new ColorPickerDialog(Settings.this, color);
		
		// The alpha slider is shown, so chosen colours can include transparency.
		colorPicker.setAlphaSliderVisible(true);
		
		// -- Attach a custom Listener to ok button.
		colorPicker.setButton(getResources().getString(R.string.dialog_color_picker__button_ok), new DialogInterface.OnClickListener() {
					
			public void onClick(DialogInterface dialog, int which) {
				
				// Read from the dialog when OK is pressed; the panel and the matching field are
				// both updated.
				int newColor = colorPicker.getColor();
				((ColorPanelView) findViewById(buttonId)).setColor(newColor);
		    	// Dispatch by name, so a new colour setting needs its own branch here as well as
		    	// in onCreate, the reset code and doneClickListener.
		    	if(colorVarName.equals("labelColor")) 			{ labelColor = newColor; }
		    	else if(colorVarName.equals("borderColor"))		{ borderColor = newColor; }
		    	else if(colorVarName.equals("numberColor"))		{ numberColor = newColor; }
		    	else if(colorVarName.equals("backColor")) 		{ backColor = newColor; }
		    	else if(colorVarName.equals("awakeColor"))		{ awakeColor = newColor; }
		    	else if(colorVarName.equals("workColor"))		{ workColor = newColor; }
		    	else if(colorVarName.equals("overLapAwakeColor"))		{ overLapAwakeColor = newColor; }
		    	else if(colorVarName.equals("overLapWorkColor"))		{ overLapWorkColor = newColor; }
		    	else if(colorVarName.equals("timeColor"))		{ timeColor = newColor; }
						}
		});

		// Cancel leaves the panel and the field unchanged.
		colorPicker.setButton2(getResources().getString(R.string.dialog_color_picker__button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		// The dialog is created once per panel and reused, so each tap shows the same instance.
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				colorPicker.show();
			}
		});
    }
}
