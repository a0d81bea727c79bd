/*
 * Renders a world-clock widget image: one horizontal 24-hour bar per configured time zone, aligned
 * so each column is the same local hour, plus a vertical line at the current time and a
 * trial-status text. GetBitmap first calls loadPrefs to fill static fields for the given widget
 * id, sizes the bitmap from the display and the zone count, then draws each row through
 * drawTimeBar. drawTimeBar reads per-zone settings, colours each hour by work, awake or overlap
 * state, and adds hour numbers, a day name, a flag and a label. All layout, colour and preference
 * values live in static fields overwritten on every call, so drawing depends on loadPrefs having
 * run for the same widget just before. local1AMCal gives the local 1 AM starting instant shared by
 * the bars and the time line.
 */
package com.renroZo.worldClockWidgetTrial;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("unused")
class MakeBitmap {
	
	private static final boolean showDebugStuff = false;
	
	/**
	 * Builds and returns the full widget bitmap for appWidgetId. It may lower and persist
	 * maxAllowedZones when the bitmap would exceed 1.5 times the screen's ARGB byte size, so the
	 * widget can show fewer zones than configured.
	 */
	@SuppressWarnings("ConstantConditions")
	static Bitmap GetBitmap(Context context, int appWidgetId) {
		
		loadPrefs(appWidgetId, context);
		widgetPadding = res.getInteger(R.integer.widgetPadding);
				
		// get new default display width & height
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// Options above 1 size the image from the screen, and every size below is scaled by
		// widgetWidth/480: for a 1080-wide screen the scale is 2.25, giving barSpacing 2, time
		// line width 11.25 and indentLeft 22.5.
		if (dynamicResize > 1 ) {      //option 2,3,4
			if (dynamicResize==2) {	 
				widgetWidth = wm.getDefaultDisplay().getWidth(); //option 2 - wide
			} else {  
				widgetWidth = wm.getDefaultDisplay().getHeight();//option 3,4 - long
			}
			// Truncated to an int; below 480 pixels it would be 0, so it is clamped to 1, since it
			// also sets paint stroke width and text offsets.
			barSpacing = (int)(widgetWidth/480.0f);     
			if (barSpacing < 1) {        
				barSpacing = 1;
			}
			timeLineWidth = (5*(widgetWidth/480.0f));
			if (timeLineWidth < 1) {        
				timeLineWidth = 1;
			}
			indentLeft = (10*(widgetWidth/480.0f));

			// Height is always 30% of width, 144 for the fixed 480 width; one row is a quarter of
			// it.
			widgetHeight = (float)(widgetWidth * 0.3);
			widgetPadding = widgetPadding*(widgetWidth/480.0f);
		} else {   //option 0 or 1 - normal
			barSpacing = 1;
			timeLineWidth = 5;  
			indentLeft = 10;
			widgetWidth = 480.0f;
			widgetHeight = (float)(widgetWidth * 0.3);
		}
		// About one fifteenth of the width, 32 pixels at 480.
		flagSize = (widgetWidth * 0.06666667f);	
		
		// initialise the Gregorian Calendar in the default timezone to GMT (no use of DST etc)
		mCalendar = Calendar.getInstance();
		// The calendar holds the current instant in GMT; zone offsets below are measured against
		// this instant rather than against local fields.
		mCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		mCalendar.setTimeInMillis(System.currentTimeMillis());

		// Local UTC offset in hours including any DST in effect, e.g. 5.5 for UTC+5:30; each
		// zone's offset is later taken relative to it.
		double localOffset = (double)TimeZone.getDefault().getOffset(mCalendar.getTimeInMillis()) / 1000 /60/60;
		debugLog("local offset: " + localOffset);			
				

		int maxZones = Math.min(MakeBitmap.maxAllowedZones, MakeBitmap.timeZoneCodeArray.length);
		int endHeight = (int)widgetHeight;
		int endWidth = (int)widgetWidth;		
		// With a 144-high widget a row is 36 pixels, so three zones need 108 pixels; if no zone is
		// allowed the height falls back to the full widget height.
		float rowHeight = widgetHeight/4;
		int tempEndHeight  = (int)(rowHeight*maxZones);
		if (tempEndHeight > 0)
			endHeight = tempEndHeight;

		Bitmap timeBitmap = Bitmap.createBitmap( endWidth, endHeight, Bitmap.Config.ARGB_8888);
				
		// loop, check memory will cope
		boolean bitmapOK = false;
		
		// Shrinks the zone count one at a time until the bitmap's byte size is under 1.5 times a
		// full-screen 4-byte-per-pixel image; each reduction is saved under maxAllowedZones plus
		// the widget id, so later calls start from the smaller count.
		while (!bitmapOK) {	
			double bitmapByteCount = timeBitmap.getRowBytes() * timeBitmap.getHeight();
			double deviceMemoryByteCount = wm.getDefaultDisplay().getWidth() * wm.getDefaultDisplay().getHeight() * 4;
			if ( bitmapByteCount < deviceMemoryByteCount*1.50) {        
				bitmapOK = true;
				debugLog( "BitmapOK maxAllowedZones:" + MakeBitmap.maxAllowedZones);
			} else {
				debugLog( "Bitmap too big!! maxAllowedZones:" + MakeBitmap.maxAllowedZones);
				// Clamped to the zone count first so the decrement removes a drawn row rather than
				// an unused allowance.
				MakeBitmap.maxAllowedZones = Math.min(MakeBitmap.maxAllowedZones, MakeBitmap.timeZoneCodeArray.length);
				MakeBitmap.maxAllowedZones--;
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("maxAllowedZones" + appWidgetId, MakeBitmap.maxAllowedZones);
				editor.apply();

				//try again
				maxZones = Math.min(MakeBitmap.maxAllowedZones, MakeBitmap.timeZoneCodeArray.length);			
				rowHeight = widgetHeight/4;
				endHeight = (int)widgetHeight;		
				tempEndHeight  = (int)(rowHeight*maxZones);
				if (tempEndHeight > 0)
					endHeight = tempEndHeight;
				timeBitmap = Bitmap.createBitmap(endWidth, endHeight, Bitmap.Config.ARGB_8888);
			}
		}	
		
		// paint onto the new bitmap
		Canvas tempCanvas = new Canvas( timeBitmap);

		// for each TZ in array
		int barIndex = 0;
		int maxZoneCount = Math.min(maxAllowedZones, timeZoneCodeArray.length);
		while (barIndex < maxZoneCount) {
			
			String timezone = timeZoneCodeArray[barIndex];
			// The CURRENT marker is replaced by the device's default zone ID for the offset
			// lookup.
			if (timeZoneCodeArray[barIndex].equals(Settings.CURRENT))
				timezone = TimeZone.getDefault().getID();
			
			// get timezone's offset
			double zoneOffset = TimeZone.getTimeZone(timezone).getOffset(mCalendar.getTimeInMillis()) / 1000.0 /60.0/60.0;
			debugLog("Zone: " + timeZoneCodeArray[barIndex] + " offset " + zoneOffset);					
			
			// get local 1:00AM of day
			Calendar cal1AM = local1AMCal();
			cal1AM.setTimeZone(TimeZone.getTimeZone(timezone));
			
			//paint the bar onto the new bitmap
			String thisZoneCode = MakeBitmap.timeZoneCodeArray[barIndex];
			// The cast binds to rowHeight, so the row height is truncated before multiplying; with
			// 36-pixel rows, row 2 starts at 72.
			int rowTop = (int) rowHeight * barIndex;
			// The offset passed is relative to local time: a zone at +1 seen from +5.5 gives -4.5,
			// whose fractional part shifts the bar by half a segment.
			drawTimeBar(tempCanvas, thisZoneCode, zoneOffset - localOffset, rowTop, rowHeight, appWidgetId, cal1AM);			
			barIndex++;
		}		
		
		/// time line /////////////////////////////////////////////
		
		// indents to allow for country flag
		float indentFlag = 0;                             //flagOptions 0, 1, 2
		// Only option 3 reserves a left margin of flag width plus indent, matching drawTimeBar so
		// the line lines up with the bars.
		if (flagOption == 3 ) {                          // flagOption 3
			indentFlag = flagSize + indentLeft;
		}
		
		// work out the current time position
		// note: clock hours range from 1 to 24 rather than 0 to 23
		Calendar currentTimeCal = Calendar.getInstance();
		// get local 1:00AM of day
		Calendar cal1AM = local1AMCal();
	
		// get hours in 0 to 23 range
		int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// get hours in 1 to 24 range
		if (hours == 0 ) {
			// At local hour 0, today's 1 AM is still an hour ahead, so the previous day's 1 AM is
			// used. drawTimeBar does the same.
			cal1AM.add(Calendar.HOUR, -24);
		}
	
		// Same segment width drawTimeBar uses for one hour of a bar.
		float segmentWidth = (widgetWidth - indentFlag - widgetPadding*2) / 24;
		double xTimePos = widgetPadding + indentFlag;
					
		// move time line along the bar by getting the lenght of 
		// segments in hours and draw the line
		float pos = 1;	
		float top = 0f;
		// tempEndHeight holds the last computed height of all rows, so the line spans every drawn
		// row.
		float bottom = tempEndHeight;
		
		// get current hour sample time and time now with minutes
		Calendar hourSampleCal = cal1AM;
		// Finds which of the 24 segments holds the current hour by stepping from local 1 AM; at
		// 03:xx the third sample matches, so pos is 3. If none matches, pos stays 1.
		for (int hour24 = 1; hour24 <= 24; hour24++) {
			if (hourSampleCal.get(Calendar.HOUR_OF_DAY) == currentTimeCal.get(Calendar.HOUR_OF_DAY)) {
				pos = hour24;
				break;
			}
	
			// move forward one hour
			hourSampleCal.add(Calendar.HOUR, 1);
		}

		////
				
		// draw the time line
		////
		double percentageHour = ((double)currentTimeCal.get(Calendar.MINUTE)) / 60.0f;
		xTimePos =  widgetPadding + indentFlag;
		// Adds the fraction of the hour elapsed: at 03:30 the line sits 2.5 segments right of the
		// bars' left edge.
		xTimePos += (percentageHour + pos-1) * segmentWidth;
		int xTime = (int) (xTimePos);

		Paint linePaint = makePaint(timeColor);
		linePaint.setStyle(Paint.Style.STROKE);

		linePaint.setStrokeWidth(timeLineWidth);
		tempCanvas.drawLine(xTime, top, xTime, bottom, linePaint);
		/////////////////////////////////////////////

		//trial expired message
		Paint textPaint = makePaint(Color.RED);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// 90 pixels at width 480; the horizontal step between repeated expiry texts.
		float xSpace = widgetWidth * 0.1875f;
		float ySpace = rowHeight;

		// Expired: the text is tiled on a 6 by 5 grid, stepping xSpace across and one row height
		// down.
		if (MakeBitmap.trialExpired) {
			for (int x = 0; x <= 5; x++) {
				for (int y = 0; y <= 4; y++) {
					tempCanvas.drawText(res.getString(R.string.widget_trial__text_trial_expired), x * xSpace, y * ySpace, textPaint);
				}
			}
		} else {
			// trialDaysRun is set by loadPrefs from the stored first-run date; 14 matches
			// trialDays.
			int daysLeft = 14 - MakeBitmap.trialDaysRun;
			String msg = res.getString(R.string.widget_trial__text_trial_version);
			msg += ": " + daysLeft + " ";
			msg += res.getString(R.string.widget_trial__text_days_left);
			// Baseline one pixel above the bottom of the last row, starting half an xSpace left of
			// centre.
			tempCanvas.drawText(msg, (widgetWidth / 2) - (xSpace/2), tempEndHeight-1, textPaint);
		}

		// end expired message
		//////////////////////	
				
		return timeBitmap;
	}

	/**
	 * Draws one zone's row at topPosition: hour segments coloured from the zone's own hours,
	 * overlap strips where local and zone ranges agree, hour numbers, the day name, an optional
	 * flag and a label. cal must be local 1 AM with the zone's time zone already set; it is
	 * advanced in place.
	 */
	private static void drawTimeBar(Canvas canvas, String tzCode, double zoneOffset, float topPosition, float rowHeight, int appWidgetId, Calendar cal) {

		// When useDefaults is 1 the widget-wide values from loadPrefs apply; otherwise each
		// setting is read under name, zone code and widget id, falling back to resource defaults.
		int useDefaults = prefs.getInt("useDefaults" + tzCode + appWidgetId, res.getInteger(R.integer.useDefaults));

		int thisAwakeFromTime, thisAwakeToTime;
		int thisWorkFromTime, thisWorkToTime;
		int showOverlapAwake, showOverlapWork;
		int showLabels, showDayNames;

		if (useDefaults == 1) {
			thisAwakeFromTime = defaultAwakeFromTime;
			thisAwakeToTime   = defaultAwakeToTime;
			thisWorkFromTime  = defaultWorkFromTime;
			thisWorkToTime    = defaultWorkToTime;
			showOverlapAwake  = defaultShowOverlapAwake;
			showOverlapWork   = defaultShowOverlapWork;
			showLabels        = defaultShowLabels;
			showDayNames      = defaultShowDayNames;
		} else {
			thisAwakeFromTime = prefs.getInt("awakeFromTime" + tzCode + appWidgetId, res.getInteger(R.integer.awakeFromTime));
			thisAwakeToTime   = prefs.getInt("awakeToTime"   + tzCode + appWidgetId, res.getInteger(R.integer.awakeToTime));
			thisWorkFromTime  = prefs.getInt("workFromTime"  + tzCode + appWidgetId, res.getInteger(R.integer.workFromTime));
			thisWorkToTime    = prefs.getInt("workToTime"    + tzCode + appWidgetId, res.getInteger(R.integer.workToTime));
			showOverlapAwake  = prefs.getInt("showOverlapAwake" + tzCode + appWidgetId, res.getInteger(R.integer.showOverlapAwake));
			showOverlapWork   = prefs.getInt("showOverlapWork"  + tzCode + appWidgetId, res.getInteger(R.integer.showOverlapWork));
			showLabels        = prefs.getInt("showLabels"       + tzCode + appWidgetId, res.getInteger(R.integer.showLabels));
			showDayNames      = prefs.getInt("showDayNames"     + tzCode + appWidgetId, res.getInteger(R.integer.showDayNames));
		}

		int renameZone = prefs.getInt("renameZone" + tzCode + appWidgetId, res.getInteger(R.integer.renameZone));

		String timezone = tzCode;
		if (tzCode.equals(Settings.CURRENT))
			timezone = TimeZone.getDefault().getID();

		// Label is the part after the first slash with underscores as spaces: America/New_York
		// gives New York, America/Argentina/Buenos_Aires gives Argentina/Buenos Aires.
		String labelText = timezone;				
		if (timezone.contains("/"))
			labelText = timezone.split("/",2)[1];						
		labelText = labelText.replace("_", " ");
		if (renameZone == 1) {
			// The custom name is keyed by the resolved zone ID, not by tzCode, so for the CURRENT
			// row it is looked up under the device's zone ID.
			labelText = prefs.getString("zoneName" + timezone + appWidgetId, labelText);
		}

		// row layout: label gap, bar height and hour number area
		int boxHeight = (int)((rowHeight-barSpacing)/3.5);
		// With 36-pixel rows and barSpacing 1: boxHeight = (int)(35/3.5) = 10, barHeight 20 and
		// textHeight (int)(36-1-20) = 15; the coloured bar spans top+10 to top+25.
		float barHeight = boxHeight*2;

		Paint labelPaint = makePaint(labelColor);
		labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		Paint borderPaint = makePaint(borderColor);
		borderPaint.setStyle(Paint.Style.STROKE);

		Paint numberPaint = makePaint(numberColor);
		int textHeight = (int)(rowHeight-barSpacing-barHeight);
		numberPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		Paint backPaint = makePaint(backColor);
		Paint awakePaint = makePaint(awakeColor);
		Paint workPaint = makePaint(workColor);
		Paint overLapAwakePaint = makePaint(overLapAwakeColor);
		Paint overLapWorkPaint = makePaint(overLapWorkColor);

		float indentFlag = 0;                              //flagOptions 0, 1, 2
		if (flagOption == 3 )                            // flagOption 3
			indentFlag = flagSize + indentLeft;

		float scrWidth = widgetWidth - indentFlag;
		float xPadding = widgetPadding*2;

		float segmentWidth = (scrWidth-xPadding) / 24f;

		double xTimePos = widgetPadding + indentFlag;
		// Fractional part of the relative offset in segments; floor keeps it positive for negative
		// offsets, so -3.5 and +5.5 both shift the bar half a segment left, putting zone hour
		// boundaries on local half-hours.
		double zoneTweak = segmentWidth * (zoneOffset-Math.floor(zoneOffset));
		xTimePos = xTimePos - zoneTweak;
		float xPos = (float)xTimePos;

		float barTop = 0f;
		float barBottom = 0f;
		float barLeft = 0f;
		float barRight = 0f;
		int xPosHour = 0;
		int xPosDay = 0;
		int prevHour = 0;
		int hours;

		// get dateformat for long timestamp
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM-d", Locale.getDefault());
		// Both formatters use the zone's time zone so day names and hours read in that zone's
		// time.
		sdf.setTimeZone(TimeZone.getTimeZone(timezone));

		// get hour format
		SimpleDateFormat hourfmt = new SimpleDateFormat("k", Locale.getDefault());
		hourfmt.setTimeZone(TimeZone.getTimeZone(timezone));

		// local 1AM variableDate
		cal.add(Calendar.HOUR, -1);
		// get hours in 1 to 24 range
		if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)== 0 ) {
			// Mirrors GetBitmap: between local midnight and 1 AM the bar starts from the previous
			// day's 1 AM, so the time line at segment 24 stays on this bar.
			cal.add(Calendar.HOUR, -24);
		}

		String dateString = "";
		// Up to 25 segments: the 25th fills the right edge left empty by a fractional shift.
		for ( int hour = 1; hour < 26; hour++ ) {		
			cal.add(Calendar.HOUR, +1);

			// get hour value to be used in calcs
			hours = cal.get(Calendar.HOUR_OF_DAY);
			// if it is zero, reset to 24
			if (hours == 0 )
				hours = 24;

			// Columns are placed by loop index, not by the zone hour, so a DST jump changes only
			// the number shown in a column.
			xPos = (hour-1)*segmentWidth + (float)xTimePos;

			// a whole-hour offset needs only 24 segments
			if ( hour == 25 && zoneOffset - Math.floor(zoneOffset) == 0 )
				break;

			Boolean localAwake = false;
			Boolean localWork = false;

			// range wraps past midnight
			if (defaultAwakeToTime < defaultAwakeFromTime) {
				// Local ranges test the loop index, the local hour 1 to 25, against the
				// widget-wide defaults; a range such as 22 to 6 wraps and marks hours 22 and up or
				// 6 and below.
				if (hour <= defaultAwakeToTime)
					localAwake = true;
				if (defaultAwakeFromTime <= hour)
					localAwake = true;
			}
			if (defaultWorkToTime < defaultWorkFromTime) {
				if (hour <= defaultWorkToTime)
					localWork = true;
				if (defaultWorkFromTime <= hour)
					localWork = true;
			}

			// normal range
			if (defaultAwakeFromTime <= hour && hour <= defaultAwakeToTime)
				localAwake = true;
			if (defaultWorkFromTime  <= hour && hour <= defaultWorkToTime)
				localWork = true;

			Boolean zoneAwake = false;
			Boolean zoneWork = false;

			// range wraps past midnight
			if (thisAwakeToTime < thisAwakeFromTime) {
				// Zone ranges test the zone's own hour, where midnight counts as 24; with awake 7
				// to 23, zone hour 24 is not marked awake.
				if (hours <= thisAwakeToTime) {
					zoneAwake = true;
				}
				if (thisAwakeFromTime <= hours) {
					zoneAwake = true;
				}
			}
			if (thisWorkToTime < thisWorkFromTime) {
				if (hours <= thisWorkToTime) {
					zoneWork = true;
				}
				if (thisWorkFromTime <= hours) {
					zoneWork = true;
				}
			}

			// normal range
			if (thisAwakeFromTime <= hours && hours <= thisAwakeToTime) {
				zoneAwake = true;
			}
			if (thisWorkFromTime  <= hours && hours <= thisWorkToTime )
				zoneWork = true;

			//select colors
			Paint selectPaint;

			////////////////////////////////////////////////////////////////
			if ( zoneWork ) {
				// Work wins over awake when both ranges cover the hour.
				selectPaint = workPaint;
			} else if (zoneAwake) {
				selectPaint = awakePaint;
			} else {
				selectPaint = backPaint;
			}

			// The overlap colour fills the gap above the bar and the strip below it (top+25 to
			// top+35 for a row height of 36). Work overlap takes precedence over awake overlap.
			if (showOverlapWork == 1 && localWork && zoneWork) {
				canvas.drawRect(xPos, topPosition, xPos+segmentWidth, topPosition+boxHeight, overLapWorkPaint);
				canvas.drawRect(xPos, topPosition+boxHeight+textHeight, xPos + segmentWidth, topPosition + textHeight + barHeight, overLapWorkPaint);
			} else if (showOverlapAwake == 1 && localAwake && zoneAwake) {
				canvas.drawRect(xPos, topPosition, xPos+segmentWidth, topPosition+boxHeight, overLapAwakePaint);
				canvas.drawRect(xPos, topPosition+boxHeight+textHeight, xPos + segmentWidth, topPosition + textHeight + barHeight, overLapAwakePaint);
			}

			////////////////////////    draw time bar

			barTop	 = topPosition+boxHeight;
			barBottom =	barTop + textHeight;
			barLeft = xPos;
			barRight = barLeft + segmentWidth;

			///////////////////// draw time bar box ///////////////////////
			canvas.drawRect(barLeft, barTop, barRight, barBottom, selectPaint);
			// Border is stroked after the fill so the outline stays visible; its width is
			// barSpacing from makePaint.
			canvas.drawRect(barLeft, barTop, barRight, barBottom, borderPaint);

///////////////////////////////////////////////////////////////////////////////////
			String str = String.valueOf(hours);
			// Hour number sits inside the segment, two barSpacing right and three up from the bar
			// bottom.
			canvas.drawText(str, (int)xPos+(barSpacing*2), (int)(barBottom-(barSpacing*3)), numberPaint);

			// Records the first segment showing zone hour 1 or 2; the prevHour test skips a
			// repeated hour such as a DST fall-back. Both set dateString, so the later of the two
			// captured segments supplies the date text.
			if (xPosHour == 0 && hours == 1 && prevHour != 1) {
				dateString = sdf.format(cal.getTime());
				xPosHour = (int)xPos+(barSpacing*2);
			}
			if (xPosDay == 0 && hours == 2 && prevHour != 2) {
				dateString = sdf.format(cal.getTime());
				xPosDay = (int)xPos+(barSpacing*2);
			}
///////////////////////////////////////////////////////////////////////////////////
			prevHour = hours;

		}

		// Hour 1 takes priority for the day-name position; hour 2 is used only when hour 1 never
		// appeared.
		if (xPosHour != 0)
			xPosDay = xPosHour;

		float flagIndent = widgetPadding+indentLeft;
		// Every case gives the same indent; option 1 also zeroes the shared flagSize, which
		// GetBitmap recomputes on its next call, so labels move left to the indent.
		switch (flagOption) {
			case 1:     // no flags    Do nothing - we are set to not display them
				flagSize = 0;
				break;
			case 2:     // in the gap  We need to indent away from the border
				flagIndent = widgetPadding+indentLeft;
				break;
			case 3:     // as a margin We need to allow the image to overlap
			case 4:
				flagIndent = widgetPadding+indentLeft;
				break;
		}

		// draw day names
		if (showDayNames == 1 && flagOption != 4) {
			// Except for option 4 the day name is drawn before the flag, so a flag drawn
			// afterwards covers it where they meet.
			canvas.drawText(dateString, xPosDay, (int)(barTop), labelPaint);
		}

		if (flagOption > 1 ) {
			// load flag image
			try {
				String flag = timezone2flag(timezone);
				// The drawable is looked up by name in this package; any exception while decoding,
				// scaling or drawing is caught below and only logged, leaving the row without a
				// flag.
				int drawableId = res.getIdentifier(packageName + ":drawable/" + flag, null, null);
				Bitmap flagBitmap = BitmapFactory.decodeResource(res,drawableId);
				// Scaled to a flagSize square, placed barSpacing below the row top.
				Bitmap flagBitmapScaled = Bitmap.createScaledBitmap(flagBitmap, (int)flagSize, (int)flagSize, true);

				// draw flag
				canvas.drawBitmap(flagBitmapScaled, (int) flagIndent, topPosition + barSpacing, null);

			} catch (Exception e) {
				debugLog("drawTimeBar - timezone flag not found: [" + timezone + "]=>[" + timezone2flag(timezone) + "]");
				debugLog("WidgetWidth [" + widgetWidth + "] FlagSize [" + (int)flagSize + "]");
				debugLog("Error:" + e.getMessage());
				e.printStackTrace();
			}
		}
		// draw day names
		if (showDayNames == 1 && flagOption == 4) {
			// Option 4 draws the day name after the flag, on top of it.
			canvas.drawText(dateString, xPosDay, (int)(barTop), labelPaint);
		}

		if (showLabels == 1) {
			// Label baseline is at top+35 for 36-pixel rows, in the strip below the bar, right of
			// any flag space.
			canvas.drawText(labelText, flagIndent + flagSize + barSpacing, topPosition + barHeight + textHeight, labelPaint);

		}

	}

	/**
	 * Maps a zone ID to a drawable name: slash, minus and plus become underscores, the result
	 * names a string resource whose text is the flag's base name, and that text is normalised.
	 * Europe/London looks up the string Europe_London; text such as United Kingdom would give
	 * flag_united_kingdom.
	 */
	private static String timezone2flag(String tz) {
		String flag = "flag_";

		tz = tz.replace("/", "_");
		tz = tz.replace("-", "_");
		tz = tz.replace("+", "_");

		int id = 0;
		//language specific
		try {
			// getIdentifier returns 0 when no such string exists, which yields flag_unknown.
			id = res.getIdentifier(packageName + ":string/" + tz, null, null);
			if (id == 0) {
				flag += "unknown";
			} else {
				flag += (String) res.getText(id);
			}
		} catch (Exception e) {
			return "flag_unknown";
		}

		flag = flag.replace(" ", "_");
		flag = flag.replace(".", "");
		flag = flag.replace("'", "");
		flag = flag.replace("(", "");
		flag = flag.replace(")", "");
		flag = flag.toLowerCase(Locale.ENGLISH);

		return flag;	
	}

	/**
	 * Zone codes for the widget, split from the comma-separated tzCodes preference by loadPrefs.
	 */
	private static String [] timeZoneCodeArray = new String[0];
	private static int labelColor, borderColor, numberColor, backColor, awakeColor,workColor, overLapAwakeColor, overLapWorkColor, timeColor;
	private static int defaultAwakeFromTime, defaultAwakeToTime, defaultWorkFromTime, defaultWorkToTime;

	/**
	 * Pixels between rows, also the stroke width and text offset unit; rescaled by GetBitmap.
	 */
	private static int barSpacing =         1;

	private static float indentLeft =       10;

	private static float widgetHeight =     144;

	/**
	 * Upper bound on drawn rows, persisted per widget and lowered by GetBitmap's memory check.
	 */
	private static int maxAllowedZones;

	/**
	 * prefs and res are set by loadPrefs and used by drawTimeBar and timezone2flag, so loadPrefs
	 * must run first.
	 */
	private static SharedPreferences prefs;
	private static Resources res;
	private static String packageName;
	
	private static int defaultShowOverlapAwake, defaultShowOverlapWork;
	private static int defaultShowLabels, defaultShowDayNames;
	/**
	 * dynamicResize above 1 sizes from the screen; flagOption 1 hides flags, 2 to 4 draw them, 3
	 * also reserves a margin and 4 draws day names over them.
	 */
	private static int dynamicResize, flagOption;
	private static float flagSize;

	private static float widgetWidth  =     480;
	/**
	 * Read from resources on every GetBitmap call and scaled there for dynamic sizes.
	 */
	private static float widgetPadding;
	private static float timeLineWidth =  5;

	// member for calendar
	@SuppressWarnings("FieldCanBeLocal")
	private static Calendar mCalendar;

	/**
	 * Loads package name, resources, trial state and all per-widget settings into the static
	 * fields; each key is a setting name followed by the widget id.
	 */
	private static void loadPrefs(int appWidgetId, Context context) {      
		packageName = context.getPackageName();
		res = context.getResources();

		// Reset on each call so a previous call's expiry does not carry over before the check
		// below.
		if (trialVersion)
			trialExpired = false;

		//// trial version - expired check on day 14 ////
		if (trialVersion) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);

			String  dateFormatString = "yyyy-MM-dd";
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormatString, Locale.getDefault());

			Date todayDate = new Date();
			Date dateToUse;
			try {
				// A missing firstRunDate defaults to today; whenever the stored or defaulted date
				// equals today it is written, so the first day's calls record it.
				dateToUse = sdf.parse(prefs.getString("firstRunDate", sdf.format(new Date())));
				if (sdf.format(dateToUse).equals(sdf.format(new Date()))) {        //not set
					debugLog("loadPrefs FIRSTRUN");
					//save a fresh firstRun date to prefs
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("firstRunDate", sdf.format(dateToUse));
					editor.apply();
				}
			} catch (ParseException e) {
				debugLog("loadPrefs dateparse error:" + e.getMessage());
				dateToUse = todayDate;	
				// An unparsable stored date ends the trial immediately.
				trialExpired = true;
			}

			long lDate1  = new Date().getTime()     / 1000;
			long lDate2  = dateToUse.getTime()   / 1000;
			// Whole days from the first-run date's local midnight to now: a call 14 days later at
			// 10:00 gives 14 days 10 hours, truncated to 14, which reaches trialDays and expires
			// the trial.
			trialDaysRun = (int)(lDate1-lDate2);
			trialDaysRun = trialDaysRun / 86400;

			debugLog("firstRun: " + sdf.format(dateToUse) + ", " + trialDaysRun + " days ago");			
			if (trialDaysRun >= trialDays) {  
				trialExpired = true;
				debugLog("Trial Expired");
			}
		}

		//// Rest of prefs ///
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String timeZoneCodeString = prefs.getString("tzCodes" + appWidgetId, "-Not-Set-");
		// With no stored list the single code -Not-Set- is drawn; java.util.TimeZone treats an
		// unknown ID as GMT.
		MakeBitmap.timeZoneCodeArray = timeZoneCodeString.split(",");  ////"UTC,EST5EDT,America/NewYork,Australia/Sydney
		debugLog("loadPrefs-wId:" + appWidgetId + " TZ count:" + MakeBitmap.timeZoneCodeArray.length);
		MakeBitmap.labelColor        = prefs.getInt("labelColor"       + appWidgetId, res.getColor(R.color.labelColor )  );   
		MakeBitmap.borderColor       = prefs.getInt("borderColor"      + appWidgetId, res.getColor(R.color.borderColor)  );
		MakeBitmap.numberColor       = prefs.getInt("numberColor"      + appWidgetId, res.getColor(R.color.numberColor)  );
		MakeBitmap.backColor         = prefs.getInt("backColor"        + appWidgetId, res.getColor(R.color.backColor  )  );
		MakeBitmap.awakeColor        = prefs.getInt("awakeColor"       + appWidgetId, res.getColor(R.color.awakeColor )  );
		MakeBitmap.workColor         = prefs.getInt("workColor"        + appWidgetId, res.getColor(R.color.workColor  )  );
		MakeBitmap.overLapAwakeColor = prefs.getInt("overLapAwakeColor"+ appWidgetId, res.getColor(R.color.overLapAwakeColor));
		MakeBitmap.overLapWorkColor  = prefs.getInt("overLapWorkColor" + appWidgetId, res.getColor(R.color.overLapWorkColor) );
		MakeBitmap.timeColor         = prefs.getInt("timeColor"        + appWidgetId, res.getColor(R.color.timeColor)       );		
		MakeBitmap.defaultAwakeFromTime       = prefs.getInt("awakeFromTime" + appWidgetId, res.getInteger(R.integer.awakeFromTime)  );
		MakeBitmap.defaultAwakeToTime         = prefs.getInt("awakeToTime"   + appWidgetId, res.getInteger(R.integer.awakeToTime  )  );
		MakeBitmap.defaultWorkFromTime        = prefs.getInt("workFromTime"  + appWidgetId, res.getInteger(R.integer.workFromTime )  );
		MakeBitmap.defaultWorkToTime          = prefs.getInt("workToTime"    + appWidgetId, res.getInteger(R.integer.workToTime   )  );
		MakeBitmap.defaultShowOverlapAwake    = prefs.getInt("showOverlapAwake" + appWidgetId, res.getInteger(R.integer.showOverlapAwake)  );
		MakeBitmap.defaultShowOverlapWork     = prefs.getInt("showOverlapWork"  + appWidgetId, res.getInteger(R.integer.showOverlapWork)   );
		MakeBitmap.defaultShowLabels          = prefs.getInt("showLabels"       + appWidgetId, res.getInteger(R.integer.showLabels)       );
		MakeBitmap.defaultShowDayNames        = prefs.getInt("showDayNames"     + appWidgetId, res.getInteger(R.integer.showDayNames)     );
		MakeBitmap.dynamicResize              = prefs.getInt("dynamicResize"    + appWidgetId, res.getInteger(R.integer.dynamicResize)    );
		MakeBitmap.flagOption                 = prefs.getInt("flagOption"       + appWidgetId, res.getInteger(R.integer.flagOption)       );
		// Starts from the persisted value, which the memory check may have lowered.
		MakeBitmap.maxAllowedZones            = prefs.getInt("maxAllowedZones"  + appWidgetId, res.getInteger(R.integer.defaultMaxZones)  );
	}

	private static void debugLog(String str) {
		WidgetHandler.debugLog(str);
	}	  
	
	// set up trial version information
	private static final int trialDays = 14;
	/**
	 * Days since first run, set by loadPrefs and read by GetBitmap for the days-left text.
	 */
	private static int trialDaysRun = 0;
	private static final boolean trialVersion = true;
	private static boolean trialExpired = false;

	////////////////////////////////////////////
	///////// Handle Local 1 AM Date ///////////
	////////////////////////////////////////////
	
	private static Calendar local1AMCal() {		
		// Returns a calendar at 1:00:00 of today's local date, taken from the instant in
		// mCalendar, so GetBitmap must set mCalendar first; milliseconds are not cleared.
		Calendar cal1AM = Calendar.getInstance();
		cal1AM.setTime(mCalendar.getTime());
		cal1AM.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
		cal1AM.set(Calendar.HOUR_OF_DAY, 1);
		cal1AM.set(Calendar.MINUTE, 0);
		cal1AM.set(Calendar.SECOND, 0);
		
		// forces the calendar fields to be computed
		cal1AM.get(Calendar.HOUR_OF_DAY);
		
		// Without the forced computation, a caller's setTimeZone would reinterpret the pending
		// 1:00 fields in the new zone instead of keeping the local 1 AM instant.
		return cal1AM;
	}
	
	/////////////////////////////////////////
	///////////// paint object   ////////////
	/////////////////////////////////////////

	private static Paint makePaint(int color) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// initialise a paint object for the basic blocks

		// set attributes
		paint.setStyle(Paint.Style.FILL);
		// Stroke width follows barSpacing, so borders and lines thicken with dynamic sizing.
		paint.setStrokeWidth(barSpacing);
		paint.setColor(color);
		// Text size is width/40, 12 pixels at 480.
		paint.setTextSize(widgetWidth/40);

		return paint;
	}
		
}
