/*
 * Robolectric tests of the Settings screen. Each test opens the screen for widget 7, with zones
 * saved under tzCodes7 in the default preferences, and works its views by click, selection and
 * touch, idling the main looper after each step. The tests then check the list, spinners, toasts,
 * the intents started and the preferences that Done writes. The device zone is set to UTC before
 * every test so that the current-location row reads [UTC]. The colour picker dialog is worked
 * through the order of its sliders.
 */
package com.renroZo.worldClockWidgetTrial;

import static com.renroZo.worldClockWidgetTrial.Home.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.colorpickerview.view.ColorPanelView;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Resources res = app().getResources();
	private ActivityController<Settings> controller;
	private Settings settings;

	@Before
	public void deviceInUtc() {
		TimeZone.setDefault(TimeZone.getTimeZone("Etc/UTC"));
	}

	private void open(int id, String zones) {
		// A null leaves the key unset, so Settings opens with no zones, as the reset and Done
		// tests show. commit writes synchronously, so the value is in place before the activity
		// reads it.
		if (zones != null) prefs().edit().putString("tzCodes" + id, zones).commit();
		// setup takes the activity through create, start and resume; the id's extra picks the
		// suffix of every key it reads and writes.
		controller = Robolectric.buildActivity(Settings.class,
				new Intent(app(), Settings.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
		settings = controller.get();
		idle();
	}

	private <T extends View> T view(int id) {
		return (T) settings.findViewById(id);
	}

	private void click(int id) {
		settings.findViewById(id).performClick();
		idle();
	}

	private void select(int spinnerId, int position) {
		((Spinner) view(spinnerId)).setSelection(position);
		idle();
	}

	// Opens the panel's picker, moves its red slider (after the panel and alpha) to 0x12 and
	// presses the button.
	private void pickRed(int panelId, int button) {
		click(panelId);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) ((ViewGroup) shadowOf(picker).getView()).getChildAt(2)).setProgress(0x12);
		picker.getButton(button).performClick();
		idle();
	}

	private String label(int row) {
		// getChildAt indexes the visible rows, which match list positions here because the lists
		// are short enough to show whole.
		return ((TextView) ((ListView) view(R.id.selectedZones)).getChildAt(row).findViewById(R.id.timezone)).getText().toString();
	}

	private void touch(ListView list, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void drag(int fromRow, int x, int toY) {
		ListView list = view(R.id.selectedZones);
		// 24 px below a row's top lands inside that row; the x decides whether the press falls on
		// the move handle.
		int y = list.getChildAt(fromRow).getTop() + 24;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		// One move halfway along, so the drag copy moves before the release.
		touch(list, MotionEvent.ACTION_MOVE, x, (y + toY) / 2);
		touch(list, MotionEvent.ACTION_UP, x, toY);
		idle();
	}

	private String done() {
		click(R.id.tab_button_done);
		// Null when Done did not save for widget 7.
		return prefs().getString("tzCodes7", null);
	}

	@Test
	public void opensWithFourTabsAndTheWidgetsSavedSettingsOrTheDefaults() {
		// Hours are stored counting from 1 and spinner positions from 0, so a stored 5 selects
		// position 4; the unset work time falls back to its resource default less one.
		prefs().edit().putInt("awakeFromTime7", 5).commit();
		open(7, "Europe/London,Asia/Tokyo");
		for (String tab : new String[] { "tabZones", "tabColours", "tabTimes", "tabHelp" })
			assertNotNull(shadowOf(settings.getTabHost()).getSpecByTag(tab));
		assertEquals("tabZones", settings.getTabHost().getCurrentTabTag());
		assertEquals(2, ((ListView) view(R.id.selectedZones)).getCount());
		assertEquals(4, ((Spinner) view(R.id.spinnerAwakeFrom)).getSelectedItemPosition());
		assertEquals(res.getInteger(R.integer.workFromTime) - 1, ((Spinner) view(R.id.spinnerWorkFrom)).getSelectedItemPosition());
		assertEquals(View.VISIBLE, ((AdView) view(R.id.adView)).getVisibility());
	}

	@Test
	public void searchFiltersTheSpinnersAndAddAppendsTheZoneOrCurrent() {
		open(7, null);
		Spinner countries = view(R.id.contSpinner), cities = view(R.id.citySpinner);
		EditText search = view(R.id.searchText);
		// Lower-case "london" still matches, leaving one country, which is selected with its city.
		search.setText("london");
		idle();
		assertEquals(1, countries.getCount());
		assertEquals("United Kingdom", countries.getSelectedItem());
		assertEquals("London", cities.getSelectedItem());
		click(R.id.button_add);
		assertEquals("London", label(0));

		// The IME search action must hide the soft keyboard shown here.
		InputMethodManager imm = (InputMethodManager) settings.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(search, 0);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertFalse(shadowOf(imm).isSoftInputVisible());

		search.setText("nothing like this");
		idle();
		assertEquals(0, cities.getCount());
		click(R.id.button_searchClear);
		assertEquals("", search.getText().toString());
		// Clearing brings back the full list, and the city spinner falls on the current-location
		// entry (labelled with UTC), which Add saves as CURRENT.
		assertTrue(countries.getCount() > 200);
		assertTrue(((String) cities.getSelectedItem()).contains("UTC"));
		click(R.id.button_add);
		assertEquals("Europe/London,CURRENT", done());
	}

	@Test
	public void rowsShowLabelAndFlagAndTheirButtonsDeleteAndEdit() {
		open(7, "Europe/London,Asia/Tokyo,CURRENT");
		assertEquals("London", label(0));
		// The CURRENT row shows the current-location text followed by the device zone in brackets.
		assertEquals(res.getString(R.string.tabbed_settings__text_current_location) + " [UTC]", label(2));
		ListView list = view(R.id.selectedZones);
		BitmapDrawable flag = (BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.flagicon)).getDrawable();
		assertEquals(flagColour(R.drawable.flag_united_kingdom), flag.getBitmap().getPixel(16, 16));

		list.getChildAt(1).findViewById(R.id.btnEdit).performClick();
		Intent edit = shadowOf(app()).getNextStartedActivity();
		// Edit opens settingsTimezone with the row's zone id in the "timezone" extra.
		assertEquals(settingsTimezone.class.getName(), edit.getComponent().getClassName());
		assertEquals("Asia/Tokyo", edit.getStringExtra("timezone"));

		list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
		idle();
		// The list reflows after a delete, so Tokyo moves up to row 0.
		assertEquals("Tokyo", label(0));
		assertEquals("Asia/Tokyo,CURRENT", done());
	}

	@Test
	public void draggingTheMoveHandleReordersTheZones() {
		open(7, "Europe/London,Asia/Tokyo,CURRENT");
		ListView list = view(R.id.selectedZones);
		// A touch off the handle drags nothing.
		drag(0, list.getWidth() / 2, list.getChildAt(2).getTop() + 24);
		assertEquals("London", label(0));
		// x 10 falls on the handle: London goes from row 0 to row 2, giving Tokyo,CURRENT,London.
		drag(0, 10, list.getChildAt(2).getTop() + 24);
		assertEquals("Tokyo", label(0));
		// The rows keep showing after the drop.
		assertEquals(View.VISIBLE, list.getChildAt(2).getVisibility());
		// Released below the rows: the last place.
		drag(0, 10, list.getHeight() - 2);
		assertEquals("CURRENT,Europe/London,Asia/Tokyo", done());
	}

	@Test
	public void zoneSettingsSaveUnderZoneAndWidgetAndResetPutsTheDefaultsBack() {
		open(7, "Asia/Tokyo");
		// The saved keys end in 7, the id Settings was opened with, not the 66 in this intent.
		Intent intent = new Intent(app(), settingsTimezone.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 66)
				.putExtra("timezone", "Asia/Tokyo").putExtra("packageName", app().getPackageName());
		Activity zone = Robolectric.buildActivity(settingsTimezone.class, intent).setup().get();
		Spinner awakeFrom = (Spinner) zone.findViewById(R.id.spinnerAwakeFrom);
		// With use-defaults checked at open, the zone's time spinners are disabled; unchecking
		// enables them.
		assertFalse(awakeFrom.isEnabled());
		((CheckBox) zone.findViewById(R.id.checkBoxUseDefaults)).setChecked(false);
		assertTrue(awakeFrom.isEnabled());
		awakeFrom.setSelection(9);
		((CheckBox) zone.findViewById(R.id.checkBoxRenameZone)).setChecked(true);
		((EditText) zone.findViewById(R.id.editTextZoneName)).setText("Office");
		((CheckBox) zone.findViewById(R.id.checkBoxShowLabels)).setChecked(false);
		idle();
		// Clear puts the resource defaults back, resets the name to the city and shows a toast.
		zone.findViewById(R.id.tab_button_clear).performClick();
		idle();
		assertEquals(res.getInteger(R.integer.awakeFromTime) - 1, awakeFrom.getSelectedItemPosition());
		assertEquals("Tokyo", ((EditText) zone.findViewById(R.id.editTextZoneName)).getText().toString());
		assertEquals(res.getString(R.string.text_times_reset), ShadowToast.getTextOfLatestToast());

		((CheckBox) zone.findViewById(R.id.checkBoxUseDefaults)).setChecked(false);
		awakeFrom.setSelection(9);
		((CheckBox) zone.findViewById(R.id.checkBoxRenameZone)).setChecked(true);
		((EditText) zone.findViewById(R.id.editTextZoneName)).setText("Office");
		idle();
		zone.findViewById(R.id.tab_button_done).performClick();
		assertTrue(zone.isFinishing());
		// Checkboxes are saved as 1 when checked and 2 when not; spinner position 9 is saved as
		// hour 10.
		assertEquals(2, prefs().getInt("useDefaultsAsia/Tokyo7", 0));
		assertEquals(10, prefs().getInt("awakeFromTimeAsia/Tokyo7", 0));
		assertEquals(1, prefs().getInt("renameZoneAsia/Tokyo7", 0));
		assertEquals("Office", prefs().getString("zoneNameAsia/Tokyo7", null));
	}

	@Test
	public void colourPickerOkSetsPanelAndValueAndCancelChangesNothing() {
		open(7, "Europe/London");
		ColorPanelView panel = view(R.id.buttonColourAwake);
		pickRed(R.id.buttonColourAwake, AlertDialog.BUTTON_POSITIVE);
		// Replaces the red byte of the default awake colour with 0x12: 0xFF336699 would become
		// 0xFF126699.
		int picked = (res.getColor(R.color.awakeColor) & 0xFF00FFFF) | 0x00120000;
		Bitmap shown = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		panel.draw(new Canvas(shown));
		assertEquals(picked, shown.getPixel(1, 1));

		// Cancel on the border picker leaves the border colour at its default.
		pickRed(R.id.buttonColourBorder, AlertDialog.BUTTON_NEGATIVE);
		done();
		assertEquals(picked, prefs().getInt("awakeColor7", 0));
		assertEquals(res.getColor(R.color.borderColor), prefs().getInt("borderColor7", 0));
	}

	@Test
	public void timesAndOptionsAreSavedAtDone() {
		open(7, "Europe/London");
		select(R.id.spinnerAwakeFrom, 5);
		((CheckBox) view(R.id.checkBoxShowLabels)).setChecked(false);
		select(R.id.spinnerTapSetting, 2);
		select(R.id.spinnerFlagOption, 0);
		select(R.id.spinnerDynamicResize, 1);
		select(R.id.spinnerMaxAllowedZones, 1);
		// Choosing position 1 of the maximum-zones spinner shows a warning and saves the
		// maxMaxZones resource value.
		assertEquals(res.getString(R.string.text_max_zones_warning), ShadowToast.getTextOfLatestToast());
		((CheckBox) view(R.id.checkBoxShowWidgetSizesTablet)).setChecked(false);
		// Unchecking the tablet sizes asks for a reboot; by the time Done has run, the 2x1 and 4x2
		// providers are disabled.
		assertEquals(res.getString(R.string.text_widget_setting_please_reboot), ShadowToast.getTextOfLatestToast());
		done();
		// Each spinner position is saved plus one (5 to 6, 2 to 3, 0 to 1, 1 to 2); the unchecked
		// labels box is saved as 2.
		assertEquals(6, prefs().getInt("awakeFromTime7", 0));
		assertEquals(2, prefs().getInt("showLabels7", 0));
		assertEquals(3, prefs().getInt("tapSetting7", 0));
		assertEquals(1, prefs().getInt("flagOption7", 0));
		assertEquals(2, prefs().getInt("dynamicResize7", 0));
		assertEquals(res.getInteger(R.integer.maxMaxZones), prefs().getInt("maxAllowedZones7", 0));
		PackageManager pm = app().getPackageManager();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(app(), Widget2x1.class)));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(app(), Widget4x2.class)));
	}

	@Test
	public void resetClearsTheOpenTabAndOnHelpShowsTheVersion() {
		open(7, "Europe/London");
		// Clear acts on the open tab: on Zones it empties the list, on Times it resets the
		// spinners and checkboxes, on Colours it resets the colours, and on Help, where the button
		// reads About, it shows the version.
		click(R.id.tab_button_clear);
		assertEquals(0, ((ListView) view(R.id.selectedZones)).getCount());
		assertEquals(res.getString(R.string.text_zones_reset), ShadowToast.getTextOfLatestToast());

		settings.getTabHost().setCurrentTabByTag("tabTimes");
		select(R.id.spinnerAwakeFrom, 2);
		((CheckBox) view(R.id.checkBoxShowLabels)).setChecked(false);
		click(R.id.tab_button_clear);
		assertEquals(res.getInteger(R.integer.awakeFromTime) - 1, ((Spinner) view(R.id.spinnerAwakeFrom)).getSelectedItemPosition());
		assertTrue(((CheckBox) view(R.id.checkBoxShowLabels)).isChecked());

		settings.getTabHost().setCurrentTabByTag("tabColours");
		pickRed(R.id.buttonColourTime, AlertDialog.BUTTON_POSITIVE);
		click(R.id.tab_button_clear);
		assertEquals(res.getString(R.string.text_colours_reset), ShadowToast.getTextOfLatestToast());

		settings.getTabHost().setCurrentTabByTag("tabHelp");
		assertEquals(res.getString(R.string.tabbed_settings__button_about), ((Button) view(R.id.tab_button_clear)).getText());
		click(R.id.tab_button_clear);
		assertEquals("World Clock Widget Trial\nVersion :1.0[1] :-)", ShadowToast.getTextOfLatestToast());

		settings.getTabHost().setCurrentTabByTag("tabZones");
		// Done refuses an empty list, so one zone is added before it can save the reset values.
		click(R.id.button_add);
		done();
		assertEquals(res.getColor(R.color.timeColor), prefs().getInt("timeColor7", 0));
		assertEquals(res.getInteger(R.integer.awakeFromTime), prefs().getInt("awakeFromTime7", 0));
	}

	@Test
	public void helpLinksOpenTheStoreForumAndMailWithThePhoneInfo() {
		open(7, null);
		click(R.id.tableLayoutMarketOther);
		assertEquals(Uri.parse(res.getString(R.string.marketLinkOther)), shadowOf(app()).getNextStartedActivity().getData());
		click(R.id.tableLayoutForumLink);
		assertEquals(Uri.parse(res.getString(R.string.forumLink)), shadowOf(app()).getNextStartedActivity().getData());
		click(R.id.tableLayoutEmailLink);
		Uri mail = shadowOf(app()).getNextStartedActivity().getData();
		assertEquals("mailto", mail.getScheme());
		assertTrue(mail.toString().contains(res.getString(R.string.supportEmailLink)));
		assertTrue(mail.toString().contains("app_version:1.0[1]"));

		// With no app for the market link, rate falls back to the store's web page.
		Uri store = Uri.parse(res.getString(R.string.marketLinkHTTPS));
		// With activity checks on, an intent nothing resolves makes startActivity throw, so the
		// market link fails and only the store's HTTPS page, resolved by the browser added here,
		// opens.
		shadowOf(app()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, store), browser);
		click(R.id.tableLayoutMarketRate);
		assertEquals(store, shadowOf(app()).getNextStartedActivity().getData());
	}

	@Test
	public void doneChecksTheZoneCountThenSavesReturnsTheIdAndRedrawsTheWidget() {
		// Binding widget 7 first gives Done's redraw a widget to draw.
		place(Widget.class, 7);
		runServices();
		open(7, null);
		click(R.id.tab_button_done);
		// An empty list gives a toast and keeps the screen open.
		assertEquals(res.getString(R.string.text_no_zones_selected), ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());

		open(7, "Europe/London,Asia/Tokyo,Europe/Paris,America/New_York,Australia/Sydney");
		click(R.id.tab_button_done);
		// Five zones exceed the maximum, so Done toasts and saves nothing, not even the colours.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(res.getString(R.string.text_max_zones1)));
		assertFalse(prefs().contains("labelColor7"));

		((ListView) view(R.id.selectedZones)).getChildAt(4).findViewById(R.id.btnDelete).performClick();
		click(R.id.tab_button_done);
		assertTrue(settings.isFinishing());
		// The result carries the widget id with RESULT_OK, as a launcher configuring a widget
		// expects.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals(7, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		controller.pause().stop().destroy();
		// After the teardown, the started services include widget 7's redraw, four bars of 36 px
		// high.
		assertTrue(runServices().contains(7));
		assertEquals(4 * 36, bitmap(7).getHeight());
	}
}
