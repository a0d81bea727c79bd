/*
 * The start, not a test: does the home screen's part under Robolectric and no more. It binds
 * one widget of each provider, opens Settings for the first as a launcher does on
 * APPWIDGET_CONFIGURE, enters the zones through that screen's search box, spinners, Add and
 * Done, delivers the broadcasts, runs the UpdateService that the app starts, and writes each
 * widget's picture to target/. It binds and updates through Home, the tests' helper for the
 * home screen's part. Run it with (zones optional):
 *   mvn -q test -Dtest=Start -Dzones=Europe/London,Asia/Tokyo
 */
package com.renroZo.worldClockWidgetTrial;

import static com.renroZo.worldClockWidgetTrial.Home.*;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Class<?>[] providers = { Widget.class, Widget2x1.class, Widget4x2.class };
		for (int id = 1; id <= providers.length; id++) {
			place(providers[id - 1], id);
		}
		// The APPWIDGET_UPDATE broadcasts from place start UpdateService, so this gives each
		// widget its first picture before it is configured.
		runServices();

		// The widget id 1 in the intent makes Settings configure the first provider's widget.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app(), Settings.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class, configure).setup();
		Settings settings = controller.get();
		Spinner countries = (Spinner) settings.findViewById(R.id.contSpinner);
		Spinner cities = (Spinner) settings.findViewById(R.id.citySpinner);
		// Each zone is searched by its city part, e.g. America/New_York gives New_York, typed as
		// "New York".
		for (String zone : System.getProperty("zones", "Europe/London,Asia/Tokyo").split(",")) {
			String city = zone.split("/", 2)[1];
			((EditText) settings.findViewById(R.id.searchText)).setText(city.replace('_', ' '));
			// Lets the search filter the spinners before they are read.
			idle();
			boolean found = false;
			// Each country is selected in turn so that the cities spinner refills for it; the
			// loops stop at the first exact match of the city part.
			for (int c = 0; c < countries.getCount() && !found; c++) {
				countries.setSelection(c);
				idle();
				for (int i = 0; i < cities.getCount() && !found; i++) {
					if (city.equals(cities.getItemAtPosition(i))) {
						cities.setSelection(i);
						idle();
						found = true;
					}
				}
			}
			// Stops the run before Add when no filtered country lists the city.
			if (!found) throw new IllegalArgumentException("no such zone in the spinners: " + zone);
			settings.findViewById(R.id.button_add).performClick();
		}
		// Done saves widget 1's zones and finishes; after the teardown, runServices runs the
		// redraw that this started.
		settings.findViewById(R.id.tab_button_done).performClick();
		controller.pause().stop().destroy();
		runServices();

		for (int id = 1; id <= providers.length; id++) {
			// The path is relative to the working directory, so under Maven it lands in the
			// project's target folder, which must already exist.
			File file = new File("target/" + providers[id - 1].getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality of 100 has no effect.
				bitmap(id).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println(file.getAbsolutePath());
		}
	}
}
