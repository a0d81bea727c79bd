/*
 * Test helpers that play the home screen and the system. place binds a widget id in Robolectric's
 * shadow AppWidgetManager and broadcasts its update. runServices drains the main looper and then
 * runs each started UpdateService by hand. picture and bitmap read the widget's ImageView back
 * from the views the shadow keeps. Callers place a widget and call runServices before picture or
 * bitmap have anything to read.
 */
package com.renroZo.worldClockWidgetTrial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The home screen's part, for the tests and the start. */
final class Home {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static void idle() {
		// Runs every task posted to the main looper, which is how sent broadcasts and posted UI
		// work take effect in these tests.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Binds a widget of the provider and sends it APPWIDGET_UPDATE, as the system does. */
	static void place(Class<?> provider, int id) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app(), provider);
		// Binding the id lets the shadow keep the provider's later updates for it, which
		// getViewFor reads.
		shadowOf(AppWidgetManager.getInstance(app())).addBoundWidget(id, info);
		// The explicit component sends the update to this provider only.
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
	}

	/**
	 * Runs the services that the app started, as Robolectric doesn't; returns the widget ids they
	 * were for.
	 */
	static List<Integer> runServices() {
		// Idling first delivers pending broadcasts, whose receivers start the services. Polling
		// after each run also catches services that a run itself starts.
		idle();
		List<Integer> ids = new ArrayList<Integer>();
		for (Intent service; (service = shadowOf(app()).getNextStartedService()) != null; ) {
			// -1 is recorded for an intent without a widget id.
			ids.add(service.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
			// handleIntent runs the service's work on this thread, so the picture exists when the
			// call returns.
			Robolectric.buildIntentService(WidgetHandler.UpdateService.class, service).create().handleIntent();
		}
		return ids;
	}

	static ImageView picture(int id) {
		return (ImageView) shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id).findViewById(R.id.imageView1);
	}

	static Bitmap bitmap(int id) {
		return ((BitmapDrawable) picture(id).getDrawable()).getBitmap();
	}

	static int count(Bitmap bitmap, int colour) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// Fills the array row by row, with the bitmap's width as the stride.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		int n = 0;
		for (int pixel : pixels)
			if (pixel == colour) n++;
		return n;
	}

	/** The colour of a flag drawable, each a square of one colour. */
	static int flagColour(int drawable) {
		// Reading one pixel is enough because each flag is a single colour; this needs a drawable
		// at least 17 px on each side.
		return BitmapFactory.decodeResource(app().getResources(), drawable).getPixel(16, 16);
	}
}
