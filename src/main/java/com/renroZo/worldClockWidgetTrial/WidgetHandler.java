/*
 * Draws a home-screen widget made of stacked 24-hour bars, one per configured time zone, into a
 * bitmap and pushes it to the launcher. A REFRESH broadcast or a system update reaches onUpdate,
 * which starts UpdateService once per widget id. The service's onHandleIntent calls buildUpdate,
 * which first runs loadPrefs to fill the outer class's static colour, hour-range and layout fields
 * from that widget's preferences. It then sizes the bitmap, calls drawTimeBar for each zone,
 * overlays the current-time line and trial text, and wires the tap targets. The static fields are
 * shared state: loadPrefs must run before any drawing, and each build overwrites them for the
 * widget being drawn.
 */
package com.renroZo.worldClockWidgetTrial;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;


public class WidgetHandler extends AppWidgetProvider {

	static final boolean showDebugStuff = false;
	static final boolean trialVersion = true;
	/**
	 * Days after the stored first-run date at which loadPrefs marks the trial expired; buildUpdate
	 * also subtracts days run from it to show days left.
	 */
	static final int trialDays = 14;
	/**
	 * Bitmap width in pixels; 480 is the reference width all layout sizes scale from, and
	 * buildUpdate resets it on every build, either from the display or to 480.
	 */
	static float widgetWidth = 480.0f;
	/**
	 * Zone IDs for the widget being drawn, split from its comma-separated tzCodes preference; an
	 * entry equal to Settings.CURRENT stands for the device's default zone.
	 */
	public static String[] timeZoneCodeArray = new String[] {};

	public static final String TAG = "World Clock Widget Trial";
	/**
	 * Action set on the refresh tap target; onReceive answers it by updating every instance of the
	 * three provider classes.
	 */
	public static final String REFRESH = "com.renroZo.worldClockWidget.REFRESH";
	
	/**
	 * Paint colours that loadPrefs reads from per-widget preferences, falling back to colour
	 * resources; drawTimeBar turns them into Paints through makePaint.
	 */
	static int labelColor;
	static int borderColor;
	static int awakeColor;
	static int workColor;
	static int timeColor;
	static int numberColor;
	static int overLapAwakeColor;
	static int overLapWorkColor;
	static int backColor;
	/**
	 * Awake and work hour ranges, compared against hours numbered 1 to 24 with both ends
	 * inclusive. A bar uses them when its zone's useDefaults is 1, and drawTimeBar always uses
	 * them for the home side of the overlap test.
	 */
	static int defaultAwakeFromTime;
	static int defaultAwakeToTime;
	static int defaultWorkFromTime;
	static int defaultWorkToTime;
	/**
	 * Display switches, where 1 turns the feature on; drawTimeBar uses them when a zone follows
	 * the defaults.
	 */
	static int defaultShowOverlapAwake;
	static int defaultShowOverlapWork;
	static int defaultShowDayNames;
	static int defaultShowLabels;
	/**
	 * 1 sends both tap areas to Settings, 2 sends the image to refresh and the right area to
	 * Settings, 3 is the reverse, and any other value behaves like 1.
	 */
	static int tapSetting;
	/**
	 * 2 sizes the bitmap from the display width, any value above 2 from the display height, and 1
	 * or less keeps the fixed 480 by 144 layout.
	 */
	static int dynamicResize;
	/**
	 * 1 hides flags, 3 also reserves a flag column left of the bars, and 4 draws the day name
	 * after the flag instead of before it.
	 */
	static int flagOption;
	/**
	 * One fifteenth of widgetWidth, set in buildUpdate; drawTimeBar sets it to 0 when flagOption
	 * is 1.
	 */
	static float flagSize;
	/**
	 * Layout metrics that buildUpdate either scales by widgetWidth/480 or resets to these
	 * reference values.
	 */
	static float widgetHeight = 144.0f;
	static int barSpacing = 1;
	static float timeLineWidth = 5.0f;
	static float indentLeft = 10.0f;
	static float widgetPadding = 0.0f;
	static String zoneName;
	/**
	 * Cap on how many zones are drawn; buildUpdate lowers it and saves it back when the bitmap
	 * would be too large.
	 */
	static int maxAllowedZones;
	/**
	 * Trial state computed by loadPrefs and read by buildUpdate when it draws the trial text.
	 */
	static boolean trialExpired;
	static int trialDaysRun;
	
	@Override
    public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if(REFRESH.equals(action)) {
			
			// For REFRESH, every widget id of each of the three provider classes, named relative
			// to the package, is updated.
			final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			final String[] classNames = {"Widget","Widget4x2","Widget2x1"};
		 
			final String pkgName = context.getPackageName();
			for (String className : classNames) {
				final ComponentName cn = new ComponentName(pkgName, pkgName + "." + className );
				final int[] ids = mgr.getAppWidgetIds(cn);
				// An exception for one class is dropped so the loop still updates the remaining
				// classes.
				try {
					debugLog("onReceive->onUpdate:"+className);
					onUpdate(context, mgr, ids );
				}
				catch (Exception ex){
				}	
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			// Deletion is dispatched here from the extras; only a valid id reaches onDeleted.
			final int appWidgetId = intent.getExtras().getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else {
		    // The base class dispatches the remaining standard widget actions, including calling
		    // onUpdate.
		    super.onReceive(context, intent);
		}
	}

	/**
	 * Each id becomes a separate start intent for UpdateService, so the drawing runs on the
	 * service's worker thread, one intent at a time.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
		int[] appWidgetIds) {
		debugLog("onUpdate");
		for (int widgetId : appWidgetIds) {
			debugLog("onUpdate-widgetId:"+String.valueOf(widgetId));
			try {
				final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
				// The provider lookup feeds only the log line; if it throws, the catch logs the
				// failure and no service is started for that id.
				final AppWidgetProviderInfo ai = mgr.getAppWidgetInfo(widgetId);
				final String className = ai.provider.getClassName();
				debugLog("onUpdate-widgetId:"+String.valueOf(widgetId)+"["+className+"]");
	
				Intent svc = new Intent(context, UpdateService.class);
				svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				context.startService(svc);
				
			}catch (Exception e) {
				debugLog("onUpdate-widgetId:"+String.valueOf(widgetId)+" [Unable to find packageName." +e.getMessage()+ "]");
			}
	    }
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Every message is prefixed with the wall-clock time from getTimeString and logged at debug
	 * level under TAG.
	 */
	public static void debugLog(String line) {
		Log.d(TAG, 
		     "[" + getTimeString() + "] - " + line);
	}
	
	/**
	 * Fields are not zero-padded, so 9:05:03 comes out as "9:5:3".
	 */
	public static String getTimeString() {
		final Calendar request = Calendar.getInstance();
		request.setTimeInMillis(System.currentTimeMillis());
		
		final int hour = request.get(Calendar.HOUR_OF_DAY);
		final int minute = request.get(Calendar.MINUTE);
		final int second = request.get(Calendar.SECOND);
		
		return
			String.valueOf(hour) + ":" +
			String.valueOf(minute) + ":" +
			String.valueOf(second);
	}
	
	/**
	 * Builds one widget's RemoteViews for each start intent and hands it to AppWidgetManager.
	 */
	public static class UpdateService extends IntentService {
		public UpdateService() {
			super("WidgetHandler$UpdateService");
		}
		
		/**
		 * Current instant with a GMT zone, set during each build before any bar is drawn;
		 * local1AMCal copies its time, so it must be set before local1AMCal runs.
		 */
		private Calendar mCalendar;
		private SharedPreferences prefs = null;
		
		@Override
		public void onCreate() {
			super.onCreate();
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}
		
		@Override
		public void onHandleIntent(Intent intent) {
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);
			// A missing id extra becomes -1, which is passed on to buildUpdate and
			// updateAppWidget.
			int appWidgetId = intent.getIntExtra(
					    AppWidgetManager.EXTRA_APPWIDGET_ID,
					    -1);
			mgr.updateAppWidget(appWidgetId, buildUpdate(this, appWidgetId));
		}
		
		/**
		 * Fills the trial state and every per-widget setting in the outer static fields. Keys are
		 * the setting name followed by the widget id, so labelColor for id 7 is labelColor7, and
		 * each falls back to a resource value.
		 */
		private void loadPrefs(int appWidgetId) {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
			Date firstRun;
			trialExpired=false;
			firstRun=new Date();
			try{
				// The default is today's date, so on a first call the parse yields today and the
				// branch below stores it; the branch also rewrites the same value whenever the
				// stored date is today.
				firstRun = fmt.parse(prefs.getString("firstRunDate", fmt.format(new Date())));
				if (fmt.format(firstRun).equals(fmt.format(new Date()))) {
					debugLog("loadPrefs FIRSTRUN");
					SharedPreferences.Editor edPrefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
					edPrefs.putString("firstRunDate", fmt.format(firstRun));
					edPrefs.commit();
				}
			}catch (ParseException e) {
				debugLog("loadPrefs dateparse error:"+e.getMessage());
				trialExpired=true;
			}
			
			// Whole seconds elapsed, divided below by 86400 and truncated. The parsed date is
			// midnight because the pattern has no time, so at 10:00 three days later the result is
			// 3*86400+36000 seconds, which is 3 days.
			trialDaysRun=(int)(((long)(new Date().getTime()/1000)-(long)(firstRun.getTime()/1000)));
			trialDaysRun=trialDaysRun/(60*60*24);
			debugLog("firstRun: "+fmt.format(firstRun)+", "+String.valueOf(trialDaysRun)+" days ago");
					
			// With 14 trial days, day 13 still shows 1 day left and day 14 expires.
			if (trialDaysRun>=trialDays)
			{
				trialExpired=true;
				debugLog("Trial Expired");
			}

			// A missing key gives the single entry "-Not-Set-", and split returns at least one
			// element, so the array length is never 0.
			timeZoneCodeArray = prefs.getString("tzCodes"+String.valueOf(appWidgetId), "-Not-Set-").split(",");
			debugLog("loadPrefs-wId:"+String.valueOf(appWidgetId)+" TZ count:"+String.valueOf(timeZoneCodeArray.length));
			final Resources res = getResources();
			labelColor = prefs.getInt("labelColor"+String.valueOf(appWidgetId), res.getColor(R.color.labelColor));
			borderColor = prefs.getInt("borderColor"+String.valueOf(appWidgetId), res.getColor(R.color.borderColor));
			numberColor = prefs.getInt("numberColor"+String.valueOf(appWidgetId), res.getColor(R.color.numberColor));
			backColor = prefs.getInt("backColor"+String.valueOf(appWidgetId), res.getColor(R.color.backColor));
			awakeColor = prefs.getInt("awakeColor"+String.valueOf(appWidgetId), res.getColor(R.color.awakeColor));
			workColor = prefs.getInt("workColor"+String.valueOf(appWidgetId), res.getColor(R.color.workColor));
			overLapAwakeColor = prefs.getInt("overLapAwakeColor"+String.valueOf(appWidgetId), res.getColor(R.color.overLapAwakeColor));
			overLapWorkColor = prefs.getInt("overLapWorkColor"+String.valueOf(appWidgetId), res.getColor(R.color.overLapWorkColor));
			timeColor = prefs.getInt("timeColor"+String.valueOf(appWidgetId), res.getColor(R.color.timeColor));
			defaultAwakeFromTime = prefs.getInt("awakeFromTime"+String.valueOf(appWidgetId), res.getInteger(R.integer.awakeFromTime));
			defaultAwakeToTime = prefs.getInt("awakeToTime"+String.valueOf(appWidgetId), res.getInteger(R.integer.awakeToTime));
			defaultWorkFromTime = prefs.getInt("workFromTime"+String.valueOf(appWidgetId), res.getInteger(R.integer.workFromTime));
			defaultWorkToTime = prefs.getInt("workToTime"+String.valueOf(appWidgetId), res.getInteger(R.integer.workToTime));
			defaultShowOverlapAwake = prefs.getInt("showOverlapAwake"+String.valueOf(appWidgetId), res.getInteger(R.integer.showOverlapAwake));
			defaultShowOverlapWork = prefs.getInt("showOverlapWork"+String.valueOf(appWidgetId), res.getInteger(R.integer.showOverlapWork));
			defaultShowLabels = prefs.getInt("showLabels"+String.valueOf(appWidgetId), res.getInteger(R.integer.showLabels));
			defaultShowDayNames = prefs.getInt("showDayNames"+String.valueOf(appWidgetId), res.getInteger(R.integer.showDayNames));
			tapSetting = prefs.getInt("tapSetting"+String.valueOf(appWidgetId), res.getInteger(R.integer.tapSetting));
			dynamicResize = prefs.getInt("dynamicResize"+String.valueOf(appWidgetId), res.getInteger(R.integer.dynamicResize));
			flagOption = prefs.getInt("flagOption"+String.valueOf(appWidgetId), res.getInteger(R.integer.flagOption));
			maxAllowedZones = prefs.getInt("maxAllowedZones"+String.valueOf(appWidgetId), res.getInteger(R.integer.defaultMaxZones));
		}
		
		/**
		 * Builds the full view for one widget id; the order matters because every later step reads
		 * the static fields that loadPrefs and the sizing block set.
		 */
		private RemoteViews buildUpdate(Context context, int appWidgetId) {
			debugLog("buildUpdate id:"+String.valueOf(appWidgetId));
			
			final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);
			loadPrefs(appWidgetId);
			debugLog("buildUpdate - prefs set [" + String.valueOf(timeZoneCodeArray.length) + "]");

			final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			final AppWidgetProviderInfo ai = mgr.getAppWidgetInfo(appWidgetId);
			final String className = ai.provider.getClassName();
			final String pkgName = context.getPackageName();
			double widthHeightRatio = 144.0/480.0;
			Intent normalWidgetIntent;
			// The refresh intent targets the provider class that owns this id, so its REFRESH
			// broadcast reaches a receiver; an unknown class falls back to WidgetHandler itself.
			if (className.equals(pkgName+".Widget")){
				normalWidgetIntent = new Intent(this, Widget.class);	
			}
			else if (className.equals(pkgName+".Widget4x2")){
				normalWidgetIntent = new Intent(this, Widget4x2.class);	
			}
			else if (className.equals(pkgName+".Widget2x1")){
				normalWidgetIntent = new Intent(this, Widget2x1.class);	
			}
			else {
				debugLog("buildUpdate Catch all triggered! Oops:"+pkgName+className);
				normalWidgetIntent = new Intent(this, WidgetHandler.class);
			}
			normalWidgetIntent.setAction(REFRESH);
			PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(context, 0, normalWidgetIntent,  0);
			final Resources res = getResources();
			widgetPadding=res.getInteger(R.integer.widgetPadding);

			final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			// Example: on a 1080-pixel-wide display, multiply480 is 2.25, so barSpacing is 2,
			// timeLineWidth 11.25, indentLeft 22.5, widgetHeight 1080*0.3 = 324, and padding is
			// scaled by 2.25.
			if (dynamicResize>1) {
				if (dynamicResize==2)	{
					widgetWidth = windowManager.getDefaultDisplay().getWidth();
				}else{
					widgetWidth = windowManager.getDefaultDisplay().getHeight();		
				}
				float multiply480 =widgetWidth / 480;
				barSpacing = (int)multiply480;
				if (barSpacing< 1){ barSpacing=1;}
				timeLineWidth = (5*multiply480);
				if (timeLineWidth<1){timeLineWidth=1;}
				indentLeft = (10*multiply480);
				widgetHeight = (float) (widgetWidth * widthHeightRatio);
				widgetPadding = widgetPadding * multiply480 ;
				
			}else{
				// The fixed layout is 480 by 144, with the padding resource used unscaled.
				widgetWidth = 480;
				widgetHeight = (float) (widgetWidth * widthHeightRatio);
				barSpacing=1;
				timeLineWidth = 5;
				indentLeft = 10;
			}
			// 32 pixels at the reference width of 480.
			flagSize=widgetWidth*(1f/15f);
			
			final Intent configIntent = new Intent(this, Settings.class);
			configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The widget id is put in the data URI so that each widget's Settings PendingIntent
			// stays distinct even though all of them use request code 0.
			final Uri data = Uri.withAppendedPath(Uri.parse(context.getPackageName() + "://widget/id/#" + appWidgetId), String.valueOf(appWidgetId));
			configIntent.setData(data);
			final PendingIntent pendingIntentSettings = PendingIntent.getActivity(context, 0, configIntent, 0);
			if (tapSetting==1){
				debugLog("buildUpdate - tapSetting 1 - Settings");
				updateViews.setOnClickPendingIntent(R.id.imageView1, pendingIntentSettings);
				updateViews.setOnClickPendingIntent(R.id.right_quarter_area, pendingIntentSettings);
			}else if (tapSetting==2){
				debugLog("buildUpdate - tapSetting 2 - Refresh,Settings");
				updateViews.setOnClickPendingIntent(R.id.imageView1, pendingIntentRefresh);
				updateViews.setOnClickPendingIntent(R.id.right_quarter_area, pendingIntentSettings);				
			}else if (tapSetting==3){
				debugLog("buildUpdate - tapSetting 3 - Settings,Refresh");
				updateViews.setOnClickPendingIntent(R.id.imageView1, pendingIntentSettings);
				updateViews.setOnClickPendingIntent(R.id.right_quarter_area, pendingIntentRefresh);
			}else{
				debugLog("buildUpdate - tapSetting - NotSet - "+String.valueOf(tapSetting));
				updateViews.setOnClickPendingIntent(R.id.imageView1, pendingIntentSettings);
				updateViews.setOnClickPendingIntent(R.id.right_quarter_area, pendingIntentSettings);				
			}

			debugLog("buildUpdate - buttons set");
			

			// localoffset is the device zone's offset in hours at this instant, for example
			// -18000000 ms becomes -5.0.
			mCalendar = Calendar.getInstance();
			mCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
			mCalendar.setTimeInMillis(System.currentTimeMillis());
			final TimeZone DefaultTimeZone = TimeZone.getDefault();
			double localoffset = DefaultTimeZone.getOffset(mCalendar.getTimeInMillis());
			localoffset=localoffset/1000/60/60;
			debugLog("localoffset :"+String.valueOf(localoffset));

			// Each bar is a quarter of widgetHeight, 36 px at the reference size, so 3 zones need
			// 108 px; with no zones the bitmap falls back to widgetHeight.
			int useableZones = Math.min(maxAllowedZones,timeZoneCodeArray.length);
			final float barHeight = widgetHeight/4;
			int timeLineHeight = (int)(useableZones * barHeight);
			int bitmapHeight = timeLineHeight;
			if (bitmapHeight<=0) {bitmapHeight=(int)widgetHeight;}
			Bitmap tBitmap = Bitmap.createBitmap((int)widgetWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
			boolean bitmapOK =false;
			// Drop zones until the bitmap is below 1.5 screens' worth of ARGB pixels
			while(!bitmapOK){
				
				
				// Limit is display pixels times 4 bytes times 1.5. On a 1080 by 1920 display that
				// is 12441600 bytes, or about 2880 rows of 4320 bytes, so about 35 bars of 81 px
				// fit.
				if (tBitmap.getRowBytes() * tBitmap.getHeight() <windowManager.getDefaultDisplay().getWidth()*windowManager.getDefaultDisplay().getHeight()*4*1.5)
				{
					bitmapOK = true;
					debugLog("BitmapOK maxAllowedZones:"+ String.valueOf(maxAllowedZones));
				}else
				{	
					debugLog("Bitmap too big!! maxAllowedZones:"+ String.valueOf(maxAllowedZones));
					// Each pass drops one zone and stores the lower cap, so later builds start
					// from the reduced value.
					maxAllowedZones = Math.min(maxAllowedZones,timeZoneCodeArray.length)-1;
					SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					prefsEditor.putInt("maxAllowedZones"+String.valueOf(appWidgetId), maxAllowedZones);
					prefsEditor.commit();
					
					useableZones = Math.min(maxAllowedZones,timeZoneCodeArray.length);
					timeLineHeight = (int)(useableZones * barHeight);
					bitmapHeight = timeLineHeight;
					if (bitmapHeight<=0) {bitmapHeight=(int)widgetHeight;}
					tBitmap = Bitmap.createBitmap((int)widgetWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
					
				}
			}
			
			Canvas tCanvas = new Canvas(tBitmap);
			
			// Bar t is drawn at top t*barHeight with its offset relative to the device zone, for
			// example a +5.5 zone with local +1 gives 4.5.
			for (int t = 0; t < Math.min(maxAllowedZones,timeZoneCodeArray.length); t++) {
				String thisTimeZoneCode = timeZoneCodeArray[t];
				if (timeZoneCodeArray[t].equals(Settings.CURRENT)) {
					thisTimeZoneCode = TimeZone.getDefault().getID();
			    } 
				
				double zoneoffset = TimeZone.getTimeZone(thisTimeZoneCode).getOffset(mCalendar.getTimeInMillis());
				zoneoffset=zoneoffset/1000/60/60;
				debugLog("Zone: "+ timeZoneCodeArray[t] + " offset "+String.valueOf(zoneoffset));
				// The calendar holds the instant of 1 AM device-local today; switching its zone
				// makes drawTimeBar read that instant's hour in the bar's own zone.
				Calendar local1AMCal = local1AMCal();
				local1AMCal.setTimeZone(TimeZone.getTimeZone(thisTimeZoneCode));
				tCanvas = drawTimeBar(tCanvas,timeZoneCodeArray[t],zoneoffset-localoffset,(int)barHeight *t, barHeight,appWidgetId,local1AMCal);
		    }
			
		    // Same left-indent and column-width arithmetic as drawTimeBar, so the time line lines
		    // up with the hour cells.
		    float timeBarLeftIndent=0;
			if (flagOption==3) {
				timeBarLeftIndent=flagSize+indentLeft;
			}	            	
			float timeWidth = (widgetWidth -timeBarLeftIndent-(widgetPadding*2))/24;
	
		    Calendar nowCal = Calendar.getInstance();
		    Calendar lCal = local1AMCal();
		    int localHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		    
		    // At hour 0 the start moves back a day, matching drawTimeBar; only the hour field is
		    // compared below, so hour 0 is matched at column 24.
		    if(localHour== 0 )
		    {
		    	lCal.add(Calendar.HOUR_OF_DAY, -24);
		    }
		    int HourUsed = 1;
		    // Finds the column, from 1 to 24, whose local hour equals the current hour; the
		    // columns start at local 1 AM, so 14:xx gives column 14, and setting h to 25 ends the
		    // loop.
		    for (int h=1;h<=24;h++) {
		    	
		    	if(lCal.get(Calendar.HOUR_OF_DAY) == nowCal.get(Calendar.HOUR_OF_DAY))
		    	{
		    		HourUsed = h;
		    		h=25;
		    	}
		    	lCal.add(Calendar.HOUR_OF_DAY,1);
		    }

		    final double nowMinute = nowCal.get(Calendar.MINUTE);
		    // Example at width 480 with no flag column and no padding: timeWidth is 20, so 14:37
		    // gives 20*(37/60+13), about 272.3, inside column 14's span of 260 to 280.
		    double timeIndent = widgetPadding+timeBarLeftIndent+timeWidth*(nowMinute/60.0+HourUsed-1);
		    Paint tLinePaint =makePaint(timeColor);
		    tLinePaint.setStyle(Paint.Style.STROKE);
		    tLinePaint.setStrokeWidth(timeLineWidth);
		    tCanvas.drawLine((int)timeIndent,0 ,(int)timeIndent ,timeLineHeight ,tLinePaint);

		    Paint tText =makePaint(Color.RED);
		    tText.setStyle(Paint.Style.FILL_AND_STROKE);
		    
		    // 90 px at width 480; it sets the column spacing of the expired text and centres the
		    // days-left text.
		    float TimeXStart = (float) (widgetWidth * 0.1875);
		    
		    if(trialExpired)
		    {
		    	// The expired notice is stamped in a 6 by 5 grid, spaced TimeXStart across and
		    	// barHeight down.
		    	for (int i = 0; i <= 5; i++) {
		    	    for (int j = 0; j <= 4; j++) {
	    		    	tCanvas.drawText(this.getResources().getString(R.string.widget_trial__text_trial_expired), i*TimeXStart, j*barHeight, tText);
		    	    }
		    	}

		    }else
		    {
			    // Example: 3 days run gives 11 days left, drawn starting at x 195 when the width
			    // is 480, with its baseline one pixel above the bottom of the bars.
			    int daysLeft =trialDays-trialDaysRun;
			    String DLeft = String.valueOf(daysLeft);
			    tCanvas.drawText(this.getResources().getString(R.string.widget_trial__text_trial_version)+
			    		": "+DLeft+" "+this.getResources().getString(R.string.widget_trial__text_days_left), widgetWidth/2-(TimeXStart/2), timeLineHeight-1, tText);		    	
		    }

		    updateViews.setImageViewBitmap(R.id.imageView1, tBitmap);

			debugLog("buildUpdate - view bitmap set [end]");
			return updateViews;
		}
		
		/**
		 * Returns 01:00:00 of today in the device zone at the instant held by mCalendar, leaving
		 * the milliseconds unchanged. The field read fixes that instant before callers change the
		 * zone, so a later setTimeZone keeps local 1 AM instead of reinterpreting 01:00 in the new
		 * zone.
		 */
		private Calendar local1AMCal() {
			Calendar cal1AM = Calendar.getInstance();
			cal1AM.setTime(mCalendar.getTime());
			cal1AM.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
			cal1AM.set(Calendar.HOUR_OF_DAY, 01);
			cal1AM.set(Calendar.MINUTE, 00);
			cal1AM.set(Calendar.SECOND, 00);
			// Forces the calendar fields to be recomputed
			cal1AM.get(Calendar.HOUR_OF_DAY);

			return cal1AM ;
		}
		/**
		 * Draws one zone's bar into the band from topheight to topheight+height. It draws 24 hour
		 * cells starting at the local 1 AM column, plus a 25th cell when the offset has a
		 * fraction, then adds the day name, the flag and the zone label. It returns the canvas it
		 * was given, and it advances tzcal in place.
		 */
		private Canvas drawTimeBar(Canvas canvas, String timezone, double timeoffset, float topheight, float height,int appWidgetId,Calendar tzcal) {

			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			final Resources res = getResources();

			int tawakeFromTime;
			int tawakeToTime;
			int tworkFromTime;
			int tworkToTime;
			int tshowOverlapAwake;
			int tshowOverlapWork;
			int tshowLabels;
			int tshowDayNames;

			// Per-zone keys append the zone code as stored, then the id, for example awakeFromTime
			// + "Europe/Paris" + 7.
			int useDefaults = prefs.getInt("useDefaults"+timezone+String.valueOf(appWidgetId), res.getInteger(R.integer.useDefaults));
			if (useDefaults==1){
				tawakeFromTime = defaultAwakeFromTime;
				tawakeToTime = defaultAwakeToTime;
				tworkFromTime = defaultWorkFromTime;
				tworkToTime = defaultWorkToTime;
				tshowOverlapAwake =defaultShowOverlapAwake;
				tshowOverlapWork = defaultShowOverlapWork;
				tshowLabels = defaultShowLabels;
				tshowDayNames = defaultShowDayNames;				
			}else{
				tawakeFromTime = prefs.getInt("awakeFromTime"+timezone+String.valueOf(appWidgetId), res.getInteger(R.integer.awakeFromTime));
				tawakeToTime = prefs.getInt("awakeToTime"+timezone+String.valueOf(appWidgetId), res.getInteger(R.integer.awakeToTime));
				tworkFromTime = prefs.getInt("workFromTime"+timezone+String.valueOf(appWidgetId), res.getInteger(R.integer.workFromTime));
				tworkToTime = prefs.getInt("workToTime"+timezone+String.valueOf(appWidgetId), res.getInteger(R.integer.workToTime));
				tshowOverlapAwake = prefs.getInt("showOverlapAwake"+timezone+String.valueOf(appWidgetId), res.getInteger(R.integer.showOverlapAwake));
				tshowOverlapWork = prefs.getInt("showOverlapWork"+timezone+String.valueOf(appWidgetId), res.getInteger(R.integer.showOverlapWork));
				tshowLabels = prefs.getInt("showLabels"+timezone+String.valueOf(appWidgetId), res.getInteger(R.integer.showLabels));
				tshowDayNames = prefs.getInt("showDayNames"+timezone+String.valueOf(appWidgetId), res.getInteger(R.integer.showDayNames));
				
			}
			
			// The renameZone key uses the code as stored, while the custom zoneName key below uses
			// the id resolved from Settings.CURRENT.
			int renameZone = prefs.getInt("renameZone"+timezone+String.valueOf(appWidgetId), res.getInteger(R.integer.renameZone));
			if (timezone.equals(Settings.CURRENT)) {
			        timezone = TimeZone.getDefault().getID();
			}
			// Keeps the text after the first slash and turns underscores into spaces, so
			// "America/Argentina/Buenos_Aires" becomes "Argentina/Buenos Aires".
			String zoneName = timezone;
			if(zoneName.contains("/")) {
				zoneName = zoneName.split("/",2)[1];
			}
			zoneName = zoneName.replace("_", " ");
			if (renameZone==1) {
				zoneName = prefs.getString("zoneName"+timezone+String.valueOf(appWidgetId), zoneName);
			}
			
			// With a height of 36 and barSpacing 1, indentTop is (int)(35/3.5) = 10 and the bar is
			// 36-1-20 = 15, which leaves a 10 px strip above and below for overlap colour.
			float indentTop = (int) ((height - barSpacing) / 3.5);
			float barHeight = (int) (height - barSpacing - (indentTop * 2));
			
			
			Paint paintlabel = makePaint(labelColor);
			paintlabel.setStyle(Paint.Style.FILL_AND_STROKE);
			Paint paintborder = makePaint(borderColor);
			paintborder.setStyle(Paint.Style.STROKE);
			Paint paintnumber = makePaint(numberColor);
			paintnumber.setStyle(Paint.Style.FILL_AND_STROKE);
			Paint paintback = makePaint(backColor);
			Paint paintawake = makePaint(awakeColor);
			Paint paintwork = makePaint(workColor);
			Paint paintoverlapawake = makePaint(overLapAwakeColor);
			Paint paintoverlapwork = makePaint(overLapWorkColor);
			
			float timeBarLeftIndent=0;
			if (flagOption==3) {
				timeBarLeftIndent=flagSize+indentLeft;
			}	            	
			// 20 px per hour at width 480; with flagOption 3 the 32 px flag plus a 10 px indent
			// gives (480-42)/24 = 18.25.
			float timeWidth = (widgetWidth-timeBarLeftIndent-(widgetPadding*2))/24;
			float indentLeft1 = widgetPadding + timeBarLeftIndent;
			// A fractional offset shifts the cells left by its fraction of a column: an offset of
			// 4.5, or of -3.5, moves them 10 px at the reference width, and the extra 25th cell
			// fills the right edge.
			float indentLeft2 = (float)(indentLeft1 - timeWidth*(timeoffset-Math.floor(timeoffset)));

			SimpleDateFormat fmtDayName = new SimpleDateFormat("EEE MMM-d",  Locale.getDefault());
			fmtDayName.setTimeZone(TimeZone.getTimeZone(timezone));
			SimpleDateFormat fmtHour = new SimpleDateFormat("k", Locale.getDefault());
			fmtHour.setTimeZone(TimeZone.getTimeZone(timezone));
			int textXdayName=0;
			int textXbackup=0;
			String dayNameString="";

			int tLocalHour=0;
			int previousLocalHour;
			// Starts one hour early because the loop adds an hour before reading, so h=1 reads the
			// bar-zone hour at local 1 AM, for example 5 for a 4.5 offset at 5:30.
			tzcal.add(Calendar.HOUR_OF_DAY,-1);
		    	    
			Calendar nowCal = Calendar.getInstance();
			int nowHour = nowCal.get(Calendar.HOUR_OF_DAY);
			// When the local hour is 0, the bar covers the 24 hours ending at the current hour, so
			// the dates used for the day name belong to that span.
			if(nowHour== 0 )
		    {
				tzcal.add(Calendar.HOUR_OF_DAY, -24);
		    }
			for (int h = 1; h < 26; h++) {
				tzcal.add(Calendar.HOUR_OF_DAY,1);
			  
				previousLocalHour=tLocalHour;

				tLocalHour=tzcal.get(Calendar.HOUR_OF_DAY);
				// Hour 0 is shown and compared as 24, so hours run from 1 to 24 like the
				// preference ranges.
				if (tLocalHour==0)  { tLocalHour=24; }
				float timeIndent = indentLeft2+(h-1)*timeWidth;
			   // A whole-hour offset stops after 24 cells; a fractional one draws the 25th.
			   if (h==25 && timeoffset==Math.floor(timeoffset))	
			   {
				  break;
			   }else
			   {
				// Awake/work state of the local (home) zone for this hour
				Boolean homeAwakeRightTime = false;
				Boolean homeWorkRightTime = false;
				// A To hour below the From hour wraps past midnight: work 22 to 6 is true at 23
				// and at 3 but false at 12. The home side uses column h as its hour because column
				// 1 is local 1 AM.
				if (defaultAwakeToTime< defaultAwakeFromTime){
					if (h<=defaultAwakeToTime){homeAwakeRightTime=true;}
					if (defaultAwakeFromTime<=h){homeAwakeRightTime=true;}
				} 
				if(defaultWorkToTime<defaultWorkFromTime){
					if (h<=defaultWorkToTime) {homeWorkRightTime=true;}
				if (defaultWorkFromTime<=h) {homeWorkRightTime=true;}
				}
				if(defaultAwakeFromTime<=h && h<=defaultAwakeToTime) {
					homeAwakeRightTime=true;
				}
				if(defaultWorkFromTime<=h && h<=defaultWorkToTime) {
					homeWorkRightTime=true;
				}
				// Awake/work state of this bar's zone for this hour
				Boolean AwakeRightTime = false;
				Boolean WorkRightTime = false;
				
				// Same inclusive, wrap-aware test as above, applied to the bar zone's own hour.
				if (tawakeToTime< tawakeFromTime){
					if (tLocalHour<=tawakeToTime){AwakeRightTime=true;}
					if (tawakeFromTime<=tLocalHour){AwakeRightTime=true;}
				} 
				if(tworkToTime<tworkFromTime){
					if (tLocalHour<=tworkToTime) {WorkRightTime=true;}
				if (tworkFromTime<=tLocalHour) {WorkRightTime=true;}
				}
				if(tawakeFromTime<=tLocalHour && tLocalHour<=tawakeToTime) {
					AwakeRightTime=true;
				}
				if(tworkFromTime<=tLocalHour && tLocalHour<=tworkToTime) {
					WorkRightTime=true;
				}
				// Fill priority is work, then awake, then background.
				Paint currentTierLowPaint = paintback;
				if (WorkRightTime){
					currentTierLowPaint = paintwork;
				}else if (AwakeRightTime){
					currentTierLowPaint = paintawake;
				}
				Paint currentTierTopPaint = currentTierLowPaint;
				if(tshowOverlapWork==1 && homeWorkRightTime && WorkRightTime){
					currentTierTopPaint = paintoverlapwork;
				}else if(tshowOverlapAwake==1 && homeAwakeRightTime && AwakeRightTime){
					currentTierTopPaint = paintoverlapawake;
				}
			   
				// The top and bottom strips are coloured only when this zone and the home zone are
				// both in range and that overlap switch is on; work overlap takes precedence.
				if(tshowOverlapWork==1 && homeWorkRightTime && WorkRightTime || 
				   tshowOverlapAwake==1&& homeAwakeRightTime && AwakeRightTime){
					canvas.drawRect(timeIndent,
							topheight,
							timeIndent+timeWidth,
							topheight+indentTop,
							currentTierTopPaint);
					
					canvas.drawRect(timeIndent,
							topheight+indentTop+barHeight,
							timeIndent+timeWidth,
							topheight+indentTop+barHeight+indentTop,
							currentTierTopPaint);
				}
				canvas.drawRect(timeIndent,
						topheight+indentTop,
						timeIndent+timeWidth,
						topheight+indentTop+barHeight,
						currentTierLowPaint);
				// The border stroke goes over the fill, with stroke width barSpacing from
				// makePaint.
				canvas.drawRect(timeIndent,
						topheight+indentTop,
						timeIndent+timeWidth,
						topheight+indentTop+barHeight,
						paintborder);
				// The hour number sits 2*barSpacing in from the cell's left edge, with its
				// baseline 3*barSpacing above the bar's bottom.
				int textX=(int)timeIndent+barSpacing*2;
				canvas.drawText(String.valueOf(tLocalHour), textX,
						(int) (topheight + indentTop + barHeight - (barSpacing*3)),
						paintnumber);
				// The day name goes at the first column where the hour turns to 1. The
				// previousLocalHour check skips a repeated hour 1.
				if (textXdayName==0 && tLocalHour==1 && previousLocalHour!=1) {
					textXdayName=textX;
					dayNameString = fmtDayName.format(tzcal.getTime());
				}
				// Fallback position used when no cell showed hour 1; when it fires it also
				// replaces dayNameString with the date of that cell.
				if (textXbackup==0 && tLocalHour==2 && previousLocalHour!=2) {
					textXbackup=textX;
					dayNameString = fmtDayName.format(tzcal.getTime());				
				}
			  }
			}	
		    if (textXdayName==0) {
		    	textXdayName=textXbackup;
		    }
		    
			float flagIndent = widgetPadding+indentLeft;
			// Option 1 sets the shared flagSize to 0, which also moves the zone label and affects
			// the remaining bars of this build.
			switch (flagOption){
				case 1: flagSize=0;
				break;
				case 2: flagIndent=widgetPadding+indentLeft;
				break;
				case 3: flagIndent=widgetPadding+indentLeft;
				break;
				case 4: flagIndent=widgetPadding+indentLeft;
				break;
			}

			if (tshowDayNames==1 && flagOption!=4){
				canvas.drawText(dayNameString, textXdayName, (int) (topheight + indentTop), paintlabel);
			}
			// Any exception while finding, decoding or scaling the flag is caught and logged, and
			// the bar is left without a flag.
			if (flagOption>1){
				try {
					int resID = getResources().getIdentifier(getBaseContext().getPackageName()+":drawable/"+ timezone2flag(timezone), null, null);
					Bitmap bm = BitmapFactory.decodeResource(getResources(), resID);
					bm = Bitmap.createScaledBitmap(bm, (int)flagSize, (int)flagSize, true);
					canvas.drawBitmap(bm, (int) flagIndent, barSpacing+topheight, null);
				} catch (Exception e) {
					debugLog("drawTimeBar - timezone flag not found: ["+timezone+"]=>["+timezone2flag(timezone)+"]");
					debugLog("WidgetWidth ["+String.valueOf(widgetWidth)+"] FlagSize ["+String.valueOf((int)flagSize)+"]");
					debugLog("Error:"+e.getMessage());
				    e.printStackTrace();
				}
			 }	
			// Drawn after the flag, so under option 4 the text lands on top of it.
			if (tshowDayNames==1 && flagOption==4){
				canvas.drawText(dayNameString, textXdayName, (int) (topheight + indentTop), paintlabel);
			}

			if (tshowLabels==1) {
				// The label starts just right of the flag and has its baseline at the bottom of
				// the lower strip.
				canvas.drawText(zoneName, flagSize+flagIndent+barSpacing , topheight + indentTop + barHeight + indentTop, paintlabel);
			}
			
			return canvas;
		}

		/**
		 * Maps a zone ID to a drawable name. '/', '-' and '+' become '_' to look up a string
		 * resource. The found text is lowercased, with spaces turned to '_' and the characters . '
		 * ( ) dropped, then prefixed with flag_, so "United States" gives flag_united_states. A
		 * missing string gives flag_unknown.
		 */
		public String timezone2flag(String timezone) {
			String resName;
			String fixedTime = timezone.replace("/", "_");
			fixedTime = fixedTime.replace("-", "_");
			fixedTime = fixedTime.replace("+", "_");
			String flagCode = "flag_unknown";
			try {
				int resID = getResources().getIdentifier(getBaseContext().getPackageName()+":string/"+ fixedTime, null, null);
				if (resID==0){
					resName = "unknown"; 
				}else{
					resName = (String) getResources().getText(resID);
				}
				resName=resName.replace(" ", "_");
				resName=resName.replace(".", "");
				resName=resName.replace("'", "");
				resName=resName.replace("(", "");
				resName=resName.replace(")", "");
				resName= resName.toLowerCase(Locale.ENGLISH);
				flagCode="flag_"+resName;
			} catch (Exception e) {
				flagCode="flag_unknown";
			}
			
			return flagCode;
		}
			
		
		
	/**
	 * Antialiased fill paint whose stroke width and text size (widgetWidth/40, 12 at 480) come
	 * from the current static layout, so it must be called after buildUpdate has set the sizes.
	 */
	private Paint makePaint(int color) {
			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(barSpacing);
			paint.setColor(color);
			paint.setTextSize(widgetWidth/40);
			return paint;
	}
	
	}
}
