/*
 * Robolectric tests of the widget pictures and of the broadcasts the providers handle. Each test
 * sets zone and option preferences for a widget id, binds the widget with Home.place, runs the
 * UpdateServices that were started and reads the bitmap back. The pixel checks rely on the layout
 * these tests find: 480 px wide, 20 px per hour of the device zone, 36 px per zone bar, and a top
 * band in each bar that shows overlap with the home zone. The device zone is fixed to UTC so that
 * hour columns stay put.
 */
package com.renroZo.worldClockWidgetTrial;

import static com.renroZo.worldClockWidgetTrial.Home.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetHandlerTest {
	private final Resources res = app().getResources();

	@Before
	public void deviceInUtc() {
		TimeZone.setDefault(TimeZone.getTimeZone("Etc/UTC"));
	}

	// Column h (hour h of the device zone, UTC here) at the middle band's top, clear of text.
	private static int cell(Bitmap bitmap, int row, int hour) {
		// Hour 12 of row 1 reads pixel (230, 47); hour 23 of row 0 reads (450, 11).
		return bitmap.getPixel(20 * hour - 10, 36 * row + 11);
	}

	private static int topBand(Bitmap bitmap, int row, int hour) {
		// Six pixels above cell, inside the band that shows overlap with the home zone.
		return bitmap.getPixel(20 * hour - 10, 36 * row + 5);
	}

	// No flag, and a time line that draws nothing, so single cells can be read.
	private static void plain(int id, String zones) {
		// Flag option 1 draws no flag, where the default option 2 does; a time colour of 0 is
		// fully transparent.
		prefs().edit().putString("tzCodes" + id, zones).putInt("flagOption" + id, 1).putInt("timeColor" + id, 0).commit();
	}

	@Test
	public void eachSizeDrawsOneBarAZoneInTheDefaultColours() {
		Class<?>[] providers = { Widget.class, Widget2x1.class, Widget4x2.class };
		for (int id = 1; id <= 3; id++) {
			prefs().edit().putString("tzCodes" + id, "Europe/London,Asia/Tokyo").commit();
			place(providers[id - 1], id);
		}
		assertTrue(runServices().containsAll(Arrays.asList(1, 2, 3)));
		for (int id = 1; id <= 3; id++) {
			Bitmap bitmap = bitmap(id);
			// Every size gives 480 by 72 for two zones, two bars of 36 px.
			assertEquals(480, bitmap.getWidth());
			assertEquals(72, bitmap.getHeight());
			for (int colour : new int[] { R.color.backColor, R.color.awakeColor, R.color.workColor,
					R.color.overLapAwakeColor, R.color.overLapWorkColor, R.color.labelColor }) {
				// More than 50 exact-colour pixels of each default colour.
				assertTrue(count(bitmap, res.getColor(colour)) > 50);
			}
			// Flag option 2: each zone's flag, 32 px square, at its bar's left; the time line (6 px
			// wide with its edges) may cross it.
			assertTrue(count(Bitmap.createBitmap(bitmap, 0, 0, 48, 36), flagColour(R.drawable.flag_united_kingdom)) > 800);
			assertTrue(count(Bitmap.createBitmap(bitmap, 0, 36, 48, 36), flagColour(R.drawable.flag_japan)) > 800);
		}
	}

	@Test
	public void zoneHoursWrapPastMidnightAndWorkBeatsAwake() {
		plain(1, "Etc/UTC");
		// Per-zone keys are the key name, the zone and the widget id, here "Etc/UTC" and "1".
		// useDefaults 2 means the zone's own times are used.
		String zone = "Etc/UTC1";
		prefs().edit().putInt("useDefaults" + zone, 2).putInt("awakeFromTime" + zone, 22).putInt("awakeToTime" + zone, 6)
				.putInt("workFromTime" + zone, 5).putInt("workToTime" + zone, 7).commit();
		place(Widget.class, 1);
		runServices();
		Bitmap bitmap = bitmap(1);
		int awake = res.getColor(R.color.awakeColor), work = res.getColor(R.color.workColor);
		// Awake from 22 to 6 wraps past midnight, so hours 23 and 3 are awake. Hours 5 and 7 show
		// work though they also fall in awake time, and hour 12 is outside both.
		assertEquals(awake, cell(bitmap, 0, 23));
		assertEquals(awake, cell(bitmap, 0, 3));
		assertEquals(work, cell(bitmap, 0, 5));
		assertEquals(work, cell(bitmap, 0, 7));
		assertEquals(res.getColor(R.color.backColor), cell(bitmap, 0, 12));
	}

	@Test
	public void overlapBandsShowOnlyWhereTheHomeZoneSharesTheState() {
		// Etc/GMT-12 is UTC+12, as POSIX zone names invert the sign; it is row 0, and the home
		// zone UTC is row 1.
		plain(1, "Etc/GMT-12,Etc/UTC");
		place(Widget.class, 1);
		runServices();
		Bitmap bitmap = bitmap(1);
		int overlapAwake = res.getColor(R.color.overLapAwakeColor);
		// Home 12:00 is work time, 00:00 in UTC+12: nothing shared.
		assertEquals(res.getColor(R.color.backColor), cell(bitmap, 0, 12));
		// Where nothing is shared, the top band is left fully transparent.
		assertEquals(0, topBand(bitmap, 0, 12));
		// Home 21:00 is awake, 09:00 in UTC+12 is work: only awake is shared.
		assertEquals(res.getColor(R.color.workColor), cell(bitmap, 0, 21));
		assertEquals(overlapAwake, topBand(bitmap, 0, 21));
		// The same zone as home shares work, which wins over awake.
		assertEquals(res.getColor(R.color.overLapWorkColor), topBand(bitmap, 1, 12));
		assertEquals(overlapAwake, topBand(bitmap, 1, 20));
	}

	@Test
	public void zonesPastTheMaximumAreLeftOutAndNoZonesDrawOneBar() {
		prefs().edit().putString("tzCodes1", "Europe/London,Asia/Tokyo,Europe/Paris,America/New_York,Australia/Sydney").commit();
		place(Widget.class, 1);
		place(Widget.class, 2);
		runServices();
		// Five zones are cut to four bars, and widget 2, with no zones saved, still gets one bar.
		assertEquals(4 * 36, bitmap(1).getHeight());
		assertEquals(36, bitmap(2).getHeight());
	}

	@Test
	public void firstDrawStartsTheTrialWhichEndsOnDay14() {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		place(Widget.class, 1);
		runServices();
		// The first draw stores today as yyyy-MM-dd; the results appear in WidgetHandler's static
		// fields once the services have run.
		assertEquals(fmt.format(new Date()), prefs().getString("firstRunDate", null));
		assertFalse(WidgetHandler.trialExpired);

		long day = 24L * 60 * 60 * 1000;
		// Thirteen days back is still in the trial with 13 days run; fourteen days back ends it,
		// and so does a date that cannot be parsed.
		prefs().edit().putString("firstRunDate", fmt.format(new Date(System.currentTimeMillis() - 13 * day))).commit();
		// REFRESH is passed straight to a provider's onReceive, without delivering a broadcast.
		new Widget().onReceive(app(), new Intent(WidgetHandler.REFRESH));
		runServices();
		assertFalse(WidgetHandler.trialExpired);
		assertEquals(13, WidgetHandler.trialDaysRun);

		prefs().edit().putString("firstRunDate", fmt.format(new Date(System.currentTimeMillis() - 14 * day))).commit();
		new Widget().onReceive(app(), new Intent(WidgetHandler.REFRESH));
		runServices();
		assertTrue(WidgetHandler.trialExpired);

		prefs().edit().putString("firstRunDate", "not a date").commit();
		new Widget().onReceive(app(), new Intent(WidgetHandler.REFRESH));
		runServices();
		assertTrue(WidgetHandler.trialExpired);
	}

	@Test
	public void refreshRedrawsTheWidgetsOfItsProviderAndWidgetHandlerRedrawsAll() {
		place(Widget.class, 1);
		place(Widget2x1.class, 2);
		place(Widget4x2.class, 3);
		runServices();
		new Widget2x1().onReceive(app(), new Intent(WidgetHandler.REFRESH));
		// A provider's REFRESH redraws only its own widget ids, while WidgetHandler's redraws
		// every one; the ids are sorted before comparing because their order is not fixed.
		assertEquals(Arrays.asList(2), runServices());
		new WidgetHandler().onReceive(app(), new Intent(WidgetHandler.REFRESH));
		List<Integer> all = runServices();
		all.sort(null);
		assertEquals(Arrays.asList(1, 2, 3), all);
	}

	@Test
	public void tapsOpenSettingsOrRefreshAsTheTapSettingSays() {
		place(Widget2x1.class, 2);
		runServices();
		// By default a tap opens Settings for the tapped widget's id.
		picture(2).performClick();
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(Settings.class.getName(), opened.getComponent().getClassName());
		assertEquals(2, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		prefs().edit().putInt("tapSetting2", 2).commit();
		// A redraw is needed for the new tap setting to change the picture's click intent, which
		// then broadcasts REFRESH to Widget2x1.
		new Widget2x1().onReceive(app(), new Intent(WidgetHandler.REFRESH));
		runServices();
		picture(2).performClick();
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		Intent refresh = sent.get(sent.size() - 1);
		assertEquals(WidgetHandler.REFRESH, refresh.getAction());
		assertEquals(Widget2x1.class.getName(), refresh.getComponent().getClassName());
		// The right-quarter area still opens Settings under this tap setting.
		shadowOf(AppWidgetManager.getInstance(app())).getViewFor(2).findViewById(R.id.right_quarter_area).performClick();
		assertEquals(Settings.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deletingAWidgetReachesOnDeletedWithItsId() {
		final List<Integer> deleted = new ArrayList<Integer>();
		Widget4x2 provider = new Widget4x2() {
			@Override
			public void onDeleted(Context context, int[] appWidgetIds) {
				for (int id : appWidgetIds) deleted.add(id);
			}
		};
		provider.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
		// AppWidgetProvider calls onDeleted only when the intent carries EXTRA_APPWIDGET_ID, so
		// only the 5 is recorded.
		provider.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra("other", 1));
		assertEquals(Arrays.asList(5), deleted);
	}
}
