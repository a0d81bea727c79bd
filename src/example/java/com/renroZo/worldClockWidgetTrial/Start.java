/*
 * The start, not a test: does the home screen's part under Robolectric and no more. It binds
 * one widget of each provider, opens Settings for the first as a launcher does on
 * APPWIDGET_CONFIGURE, enters the zones through that screen's search box, spinners, Add and
 * Done, delivers the broadcasts, runs the UpdateService that the app starts, and writes each
 * widget's picture to target/. Run it with (zones optional):
 *   mvn -q test -Dtest=Start -Dzones=Europe/London,Asia/Tokyo
 */
package com.renroZo.worldClockWidgetTrial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager mgr = AppWidgetManager.getInstance(app);
		Class<?>[] providers = { Widget.class, Widget2x1.class, Widget4x2.class };
		for (int id = 1; id <= providers.length; id++) {
			AppWidgetProviderInfo info = new AppWidgetProviderInfo();
			info.provider = new ComponentName(app, providers[id - 1]);
			shadowOf(mgr).addBoundWidget(id, info);
			app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		}
		runStartedServices(app);

		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, Settings.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class, configure).setup();
		Settings settings = controller.get();
		Spinner countries = (Spinner) settings.findViewById(R.id.contSpinner);
		Spinner cities = (Spinner) settings.findViewById(R.id.citySpinner);
		for (String zone : System.getProperty("zones", "Europe/London,Asia/Tokyo").split(",")) {
			String city = zone.split("/", 2)[1];
			((EditText) settings.findViewById(R.id.searchText)).setText(city.replace('_', ' '));
			idle();
			boolean found = false;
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
			if (!found) throw new IllegalArgumentException("no such zone in the spinners: " + zone);
			settings.findViewById(R.id.button_add).performClick();
		}
		settings.findViewById(R.id.tab_button_done).performClick();
		controller.pause().stop().destroy();
		idle();
		runStartedServices(app);

		for (int id = 1; id <= providers.length; id++) {
			ImageView picture = (ImageView) shadowOf(mgr).getViewFor(id).findViewById(R.id.imageView1);
			Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
			File file = new File("target/" + providers[id - 1].getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println(file.getAbsolutePath());
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Robolectric doesn't run a started service by itself.
	private static void runStartedServices(Application app) {
		idle();
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
			Robolectric.buildIntentService(WidgetHandler.UpdateService.class, service).create().handleIntent();
		}
	}
}
