/*
 * Routes broadcasts for the 2x1 provider. REFRESH looks up the ids of all placed instances of the
 * component named after the app package plus "Widget2x1" and hands them to the inherited onUpdate.
 * A deletion broadcast forwards its single id to onDeleted. Every other action falls through to
 * the superclass handler.
 */
package com.renroZo.worldClockWidgetTrial;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class Widget2x1 extends WidgetHandler {

    @Override 
    public void onReceive(Context context, Intent intent)  {
    	String action = intent.getAction();
		if (REFRESH.equals(action)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			String[] oWidgetLabels = { "Widget2x1" };
			String sTargetPackage = context.getPackageName();
			for (String sWidgetLabel : oWidgetLabels) {
				// This resolves to this class only if the app package name equals the Java package
				// holding it.
				ComponentName comp = new ComponentName(sTargetPackage, sTargetPackage + "." + sWidgetLabel);
				int[] oComponents = appWidgetManager.getAppWidgetIds(comp);
		        try {
					debugLog("onReceive->onUpdate:" + sWidgetLabel);
					// Exceptions are swallowed here, so a failed update neither stops the loop nor
					// reaches the caller.
					onUpdate(context, appWidgetManager, oComponents);
		        } catch( Exception e ) {
		        };
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
        	// With no id extra, the default is the invalid marker, and no deletion is reported.
        	int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        	if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
        		onDeleted(context, new int[] {widgetId});
        } else {
	        super.onReceive(context, intent);
        }
    }    
}
