/*
 * Shows the day's prayer times in a home-screen widget by rendering a generated HTML page in an
 * off-screen WebView, whose script builds a table of times from the user's settings. When the page
 * finishes loading, JavaScript reads fixed table cells and passes each one to a Java bridge
 * object. Each bridge method runs the cell text through getTime, which applies the minute
 * adjustment and hour wrap, stores the result in a field and saves it to default shared
 * preferences. The isha call is issued last and triggers updateTimes, which pushes one RemoteViews
 * to all instances. The update and open buttons send broadcasts back into onReceive.
 */
package com.dravitor.prayertime;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PrayerTimeWidget extends AppWidgetProvider {
	/**
	 * Initial setting values, which makeHTMLPage replaces from preferences on each calculation;
	 * getTime later reads timeFormat, so makeHTMLPage must run before any time is converted.
	 */
	private String latitude = "9.96";
	private String longitude = "76.33";
	private String timezone = "GMT+5.5";
	private String calculationType = "3";
	private String asrMethod = "0";
	private String timeFormat = "1";
	
	/**
	 * Actions for the PendingIntents built in updateTimes; onReceive matches them
	 * case-insensitively to route button taps.
	 */
	static final String UPDATE_ACTION = "com.mobware4u.prayertime.updateAction";
	static final String OPEN_ACTION = "com.mobware4u.prayertime.openAction";
	

/**
 * Converted times written by the bridge callbacks and read by updateTimes; they stay empty until
 * the page has been rendered and read. mDhuhr is filled under the prayer key "Zuhr".
 */
String mFajr = "";
String mSunrise = "";
String mDhuhr = "";
String mAsr = "";
String mMagrib = "";
String mSunset = "";
String mIsha = "";

	/**
	 * The ids are not used, because updateTimes updates every instance through the provider's
	 * ComponentName.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		calculateTime(context);
		
	}

	/**
	 * Runs when the first instance is placed, so times are computed at once rather than waiting
	 * for the first scheduled update.
	 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		calculateTime(context);
		Toast.makeText(context, "Please configure the PrayerTime app (Menu-Settings) before using the widget.", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Custom actions are handled here before the superclass sees them; every other action falls
	 * through to super, which dispatches to onUpdate, onEnabled and the other callbacks.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			// The delete branch expects the intent to carry extras, and forwards only a valid
			// single id to onDeleted.
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		}else if (UPDATE_ACTION.equalsIgnoreCase(action)) {
			calculateTime(context);
		} else if (OPEN_ACTION.equalsIgnoreCase(action)) {
			//Open app
			Intent app = new Intent(context, SplashScreenActivity.class);
			// A broadcast receiver context has no task of its own, so the activity needs
			// FLAG_ACTIVITY_NEW_TASK to start.
			app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(app);
		} else {
			super.onReceive(context, intent);
		}
	}

	/**
	 * Returns before any time is known: the page loads asynchronously, and the widget is redrawn
	 * later from the isha callback. A fresh WebView is created on every call.
	 */
	private void calculateTime(final Context context)
	{
		final WebView webview = new WebView(context);
		WebSettings webSettings = webview.getSettings();
        webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		
		// The bridge is reachable from page script as window.HTMLOUT; its method names must match
		// the strings issued in onPageFinished.
		webview.addJavascriptInterface(
				new MyJavaScriptInterface(context), "HTMLOUT");
		 
		 // Once the page is rendered, read the times from the table cells back into Java
		 webview.setWebViewClient(new WebViewClient() {
		        @Override
		        public void onPageFinished(WebView view, String url) {
		        		// The generated table puts each name in one td and its time in the next,
		        		// and the date header uses th, so the k-th time sits at td index 2k+1. For
		        		// example, td[1] is the first time and td[13] the seventh.
		        		webview.loadUrl("javascript:window.HTMLOUT.fajr(document.getElementsByTagName('td')[1].innerHTML);");
		        		webview.loadUrl("javascript:window.HTMLOUT.sunrise(document.getElementsByTagName('td')[3].innerHTML);");
			            webview.loadUrl("javascript:window.HTMLOUT.zuhr(document.getElementsByTagName('td')[5].innerHTML);");
			            webview.loadUrl("javascript:window.HTMLOUT.asr(document.getElementsByTagName('td')[7].innerHTML);"); 			        
			            webview.loadUrl("javascript:window.HTMLOUT.sunset(document.getElementsByTagName('td')[9].innerHTML);"); 			        
			            webview.loadUrl("javascript:window.HTMLOUT.magrib(document.getElementsByTagName('td')[11].innerHTML);"); 			        
			            // This call goes last because the isha callback is the one that redraws
			            // the widget with all stored fields.
			            webview.loadUrl("javascript:window.HTMLOUT.isha(document.getElementsByTagName('td')[13].innerHTML);");		            
		        }
		      });
		 
		// makeHTMLPage also refreshes the setting fields, so it runs before any bridge callback
		// reaches getTime.
		webview.loadDataWithBaseURL("file:///android-asset/web/",makeHTMLPage(context), "text/html", "utf-8", null);	
	}
	
/**
 * Rebuilds the whole widget layout. The current prayer, read from preferences, is drawn in green
 * and all other rows in white. Its key must match the case-insensitive names compared
 * below, for example "Zuhr", not "Dhuhr".
 */
private void updateTimes(Context context)
{
	String current = getCurrentPrayer(context);
	RemoteViews updateViews = new RemoteViews(context.getPackageName(),R.layout.widget);
	
	updateViews.setTextViewText(R.id.fajrprayerTV, "Fajr");
	updateViews.setTextViewText(R.id.fajrprayerTimeTV, mFajr);
	if(current.equalsIgnoreCase("Fajr"))
	{
		updateViews.setTextColor(R.id.fajrprayerTimeTV, Color.GREEN);
		updateViews.setTextColor(R.id.fajrprayerTV, Color.GREEN);
	}
	else
	{
		updateViews.setTextColor(R.id.fajrprayerTimeTV, Color.WHITE);
		updateViews.setTextColor(R.id.fajrprayerTV, Color.WHITE);
	}
	updateViews.setTextViewText(R.id.sunriseprayerTV, "Sunrise");
	updateViews.setTextViewText(R.id.sunriseprayerTimeTV, mSunrise);

	if(current.equalsIgnoreCase("Sunrise"))
	{
		updateViews.setTextColor(R.id.sunriseprayerTimeTV, Color.GREEN);
		updateViews.setTextColor(R.id.sunriseprayerTV, Color.GREEN);
	}
	else
	{
		updateViews.setTextColor(R.id.sunriseprayerTimeTV, Color.WHITE);
		updateViews.setTextColor(R.id.sunriseprayerTV, Color.WHITE);		
	}
	
	updateViews.setTextViewText(R.id.zuhrprayerTV, "Dhuhr");
	updateViews.setTextViewText(R.id.zuhrprayerTimeTV, mDhuhr);
	

	if(current.equalsIgnoreCase("Zuhr"))
	{
		updateViews.setTextColor(R.id.zuhrprayerTimeTV, Color.GREEN);
		updateViews.setTextColor(R.id.zuhrprayerTV, Color.GREEN);
	}
	else
	{
		updateViews.setTextColor(R.id.zuhrprayerTimeTV, Color.WHITE);
		updateViews.setTextColor(R.id.zuhrprayerTV, Color.WHITE);		
	}
	
	updateViews.setTextViewText(R.id.asrprayerTV, "Asr");
	updateViews.setTextViewText(R.id.asrprayerTimeTV, mAsr);

	if(current.equalsIgnoreCase("Asr"))
	{
		updateViews.setTextColor(R.id.asrprayerTimeTV, Color.GREEN);
		updateViews.setTextColor(R.id.asrprayerTV, Color.GREEN);
	}
	else
	{
		updateViews.setTextColor(R.id.asrprayerTimeTV, Color.WHITE);
		updateViews.setTextColor(R.id.asrprayerTV, Color.WHITE);		
	}
	
	
	updateViews.setTextViewText(R.id.magribprayerTV, "Magrib");
	updateViews.setTextViewText(R.id.magribprayerTimeTV, mMagrib);

	if(current.equalsIgnoreCase("Magrib"))
	{
		updateViews.setTextColor(R.id.magribprayerTimeTV, Color.GREEN);
		updateViews.setTextColor(R.id.magribprayerTV, Color.GREEN);
	}
	else
	{
		updateViews.setTextColor(R.id.magribprayerTimeTV, Color.WHITE);
		updateViews.setTextColor(R.id.magribprayerTV, Color.WHITE);		
	}
	

	updateViews.setTextViewText(R.id.sunsetprayerTV, "Sunset");
	updateViews.setTextViewText(R.id.sunsetprayerTimeTV, mSunset);

	if(current.equalsIgnoreCase("Sunset"))
	{
		updateViews.setTextColor(R.id.sunsetprayerTimeTV, Color.GREEN);
		updateViews.setTextColor(R.id.sunsetprayerTV, Color.GREEN);
	}
	else
	{
		updateViews.setTextColor(R.id.sunsetprayerTimeTV, Color.WHITE);
		updateViews.setTextColor(R.id.sunsetprayerTV, Color.WHITE);		
	}

	
	updateViews.setTextViewText(R.id.ishaprayerTV, "Isha");
	updateViews.setTextViewText(R.id.ishaprayerTimeTV, mIsha);

	if(current.equalsIgnoreCase("Isha"))
	{
		updateViews.setTextColor(R.id.ishaprayerTimeTV, Color.GREEN);
		updateViews.setTextColor(R.id.ishaprayerTV, Color.GREEN);
	}
	else
	{
		updateViews.setTextColor(R.id.ishaprayerTimeTV, Color.WHITE);
		updateViews.setTextColor(R.id.ishaprayerTV, Color.WHITE);		
	}
	
	// Both PendingIntents use request code 0, but they are still distinct because their intents
	// carry different actions.
	Intent updateIntent = new Intent(context, PrayerTimeWidget.class);
	updateIntent.setAction(UPDATE_ACTION);

	// Set up the pending intent for the update action
	PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, 0);
	// Assign the pending intent to the button
	updateViews.setOnClickPendingIntent(R.id.updateB, updatePendingIntent);
	
	Intent openIntent = new Intent(context, PrayerTimeWidget.class);
	openIntent.setAction(OPEN_ACTION);

	// Set up the pending intent for the open action
	PendingIntent openPendingIntent = PendingIntent.getBroadcast(context, 0, openIntent, 0);
	// Assign the pending intent to the icon and the open-app button
	updateViews.setOnClickPendingIntent(R.id.iconIV, openPendingIntent);
	updateViews.setOnClickPendingIntent(R.id.openappB, openPendingIntent);
		
	
	// The current clock time is written onto the update button, so the user can see when the
	// widget last recalculated.
	Calendar cal = Calendar.getInstance();
	 Format formatter = new SimpleDateFormat("hh:mm:ss a");
	String time = formatter.format(cal.getTime());
	
	updateViews.setCharSequence(R.id.updateB, "setText", "updated @ "+time);
	
	
	// Updating by ComponentName applies the same views to every placed instance of this provider.
	ComponentName thisWidget = new ComponentName(context, PrayerTimeWidget.class);
	AppWidgetManager manager = AppWidgetManager.getInstance(context);
	manager.updateAppWidget(thisWidget, updateViews);
}

/**
 * Expects text starting "H:MM" or "HH:MM": the hour is everything before the first colon, and the
 * minute is the two characters after it. On any parse failure, such as a missing colon or
 * non-digits, the raw cell text is returned unchanged and nothing is saved.
 */
private String getTime(Context context, String html, String prayer)
{
	try
	{
		int adjustment = getAdjustment(context);

		int hour = Integer.parseInt(html.substring(0, html.indexOf(":")));
		int minute = Integer.parseInt(html.substring(html.indexOf(":")+1, html.indexOf(":")+3));
		
		// A negative adjustment gives a negative remainder, which is carried into the hour like
		// minute >= 60.
		int hourAdjustment = adjustment / 60;
		// Example: adjustment -20 on "06:10" gives 0 hours and -20 minutes, so the minute is -10,
		// which becomes 05:50. Adjustment 90 gives 1 hour and 30 minutes.
		int minuteAdjustment = adjustment % 60;
		
		hour = hour + hourAdjustment;
		minute = minute + minuteAdjustment;
		
		// One carry is enough because a cell minute of 0 to 59 plus a remainder of -59 to 59 stays
		// between -59 and 118. Example: "11:50" plus 15 gives minute 65, which becomes 12:05.
		if(minute>=60)
		{
			hour = hour + 1;
			minute = minute - 60;
		}
		else if(minute<0)
		{
			hour = hour - 1;
			minute = minute + 60;
		}
		
		// "0" selects 24-hour wrap, both ways; any other value uses 12-hour wrap. This follows the
		// format requested in the page script.
		if(timeFormat.equalsIgnoreCase("0"))
        {
        	if(hour>23)
        		hour = hour - 24;        	
        	else if(hour<0)
        		hour = hour + 24;
        }
        else
        {
        	// In 12-hour mode only values over 12 wrap, so 13 becomes 1 and 12 stays 12.
        	if(hour>12)
        		hour = hour - 12;        	
        }
		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 0); 
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		
		String hours = "";
		String minutes = "";
		
		// Both parts are zero-padded to two digits, so hour 5 and minute 7 give "05:07".
		if(hour<10)
			hours = "0"+hour;
		else
			hours = ""+hour;
		
		if(minute<10)
			minutes = "0"+minute;
		else
			minutes = ""+minute;
		
		if(timeFormat.equalsIgnoreCase("1"))
        {
			if(prayer.equalsIgnoreCase("Fajr") || prayer.equalsIgnoreCase("Sunrise") || prayer.equalsIgnoreCase("Zuhr"))			
				cal.set(Calendar.HOUR_OF_DAY, hour);
			else
				cal.set(Calendar.HOUR_OF_DAY, hour+12);
        }
		else		
			cal.set(Calendar.HOUR_OF_DAY, hour);
		
        // Saved under the prayer name plus "time", for example "Zuhrtime" or "Magribtime", so
        // readers of these preferences must use the same spellings.
        savePrayerTimes(context, prayer, hours+":"+minutes);
        
		return hours+":"+minutes;
	}
	catch(Exception e)
	{
		
		Log.e("save prayer", "err "+e.getLocalizedMessage());	
		e.printStackTrace();
		
		return html;
	}	
}

	/**
	 * Each setting is read from preferences, and an empty value is replaced by a fallback. If any
	 * read throws, the remaining fields keep their previous values. The values are spliced
	 * directly into the script as JavaScript literals, so they must be numeric text.
	 */
	private String makeHTMLPage(Context context)
	{
		try
		{
			latitude = getSettings(context,"latitude");
			if(latitude.equalsIgnoreCase(""))
				latitude = "9.96";
			
			longitude = getSettings(context,"longitude");
			if(longitude.equalsIgnoreCase(""))
				longitude = "76.33";
			
			
			// Not a preference: this is the device's current offset in hours, for example "5.5",
			// so it is never empty here.
			timezone = getTimeZone(context);
			if(timezone.equalsIgnoreCase(""))
				timezone = "GMT+5.5";
			
			calculationType = getCalculationMethod(context);
			if(calculationType.equalsIgnoreCase(""))
				calculationType = "3";
			
			asrMethod = getAsrMethod(context);
			if(asrMethod.equalsIgnoreCase(""))
				asrMethod = "0";
			
			timeFormat = getTimeFormat(context);
			if(timeFormat.equalsIgnoreCase(""))
				timeFormat = "0";
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
		 String indexPage = "";
			 
		 		String zone;
		 		// A "GMT" prefix is stripped so the script gets a bare number, for example
		 		// "GMT+5.5" becomes "+5.5"; the value "auto" is passed as is.
		 		if(!timezone.equalsIgnoreCase("auto"))
		 		{
		 			zone = timezone.replaceAll("GMT","");
		 		}
		 		else
		 		{
		 			zone = timezone;
		 		}	 		
		 		
		 		indexPage = "<html>\n" +
			 			" <head> <title> Daily Prayer Timetable </title>\n" +
			 			"<style>\n" +
			 			"body, td, th {font-family: verdana; font-size: 19px; color: #404040;}\n" +
			 			"#timetable {border-width: 0px; border-style: outset; border-collapse: collapse; border-color: gray;}\n" +
			 			"#timetable td, #timetable th {border-width: 0px; border-spacing: 8px; padding: 4px; border-style: inset; border-color: #CCCCCC;}\n" +
			 			"#timetable th {color:black; text-align: center; font-weight: bold; background-color:white;}\n" +
			 			"</style>\n" +
			 			"</head>\n" +
			 			"<body><br><br>" +
			 			"<div align=\"center\" id=\"table\"></div>\n" +
			 			"<script type=\"text/javascript\" src=\"file:///android_asset/web/prayTime.js\"></script>\n" +
			 			"<script type=\"text/javascript\">\n" +
			 			
			 			"   var date = new Date(); // today\n" +
			 			"   prayTime.setCalcMethod("+calculationType+");\n" +
			 			"   prayTime.setAsrMethod("+asrMethod+");\n" +
			 			"   prayTime.setTimeFormat("+timeFormat+");\n" +
			 			" var times = prayTime.getPrayerTimes(date,"+latitude+","+longitude+","+zone+");\n" +
			 			"";
			 			
			 			// Rows alternate between two background colours; each row holds a name
			 			// cell followed by a time cell, which is the layout the cell indices in
			 			// onPageFinished depend on.
			 			indexPage = indexPage + " var str = '<table width=\"75%\" id=\"timetable\">';\n" +
			 			" str += '<tr><th colspan=\"2\">'+ date.toLocaleDateString()+ '</th></tr>';\n" +
			 			" for(var i = 0; i < times.length; i+=2)\n" +
			 			" {\n" +
			 			"     str += '<tr  bgcolor=#88bbbb><td>'+ prayTime.timeNames[i]+ '</td>';\n" +
			 			"     str += '<td width=\"50%\">'+ times[i]+ '</td></tr>';\n" +
			 			"       if(i+1<times.length) { \n" +
			 			"       str += '<tr  bgcolor=#FFF4F4><td>'+ prayTime.timeNames[i+1]+ '</td>';\n" +
			 			"       str += '<td width=\"50%\">'+ times[i+1]+ '</td></tr>';\n" +
			 			"        }\n" +
			 			" }\n"+
			 			" str += '</table>';\n" +
			 			" document.getElementById('table').innerHTML = str;\n" +
			 			"</script>\n" +
			 			"</body>" +
			 			"</html>\n";
			 			
		 return indexPage;
	}
	
    private String getCurrentPrayer(Context context)
    {
       	return PreferenceManager.getDefaultSharedPreferences(context).getString("currentprayer", "");       	
    }  
	
    /**
     * Minutes to shift every time by, stored as a string preference. A non-numeric value yields 0,
     * and a negative value shifts times earlier.
     */
    private int getAdjustment(Context context)
    {
    	int returnValue = 0;
    	try
		{
    		String adjustment = PreferenceManager.getDefaultSharedPreferences(context).getString("adjustment", "0");
    		
    		try
    		{
    			returnValue = Integer.parseInt(adjustment);
    		}
    		catch(Exception e)
    		{
    		}
    		
    		return returnValue;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
    	
    	return returnValue;
    }    
    
	private String getTimeZone(Context context)
	{
       	return fetch_timeZone(context);
	}

	/**
	 * The zone and daylight-saving offsets are in milliseconds. Integer division by 60000 gives
	 * whole minutes, and dividing by 60.0 gives fractional hours. Example: 19800000 ms gives 330
	 * minutes, then 5.5, then "5.5".
	 */
	private String fetch_timeZone(Context context)
    {
            Calendar mCal = Calendar.getInstance();
            //returns a value in milliseconds
            double timeZone = (mCal.get(Calendar.ZONE_OFFSET) + mCal.get(Calendar.DST_OFFSET))/60000/60.0;
            return ""+timeZone;
    }

	   /**
	    * Default "3" is passed straight to the page's setCalcMethod.
	    */
	   private String getCalculationMethod(Context context)
	    {
	       	return PreferenceManager.getDefaultSharedPreferences(context).getString("calculation", "3");       	
	    }    
	   
	   private String getAsrMethod(Context context)
	    {
	       	return PreferenceManager.getDefaultSharedPreferences(context).getString("asrmethod", "0");       	
	    }    	
	   
	   
	   /**
	    * "0" selects 24-hour wrapping in getTime; any other value takes the 12-hour branch.
	    */
	   private String getTimeFormat(Context context)
	    {
	       	return PreferenceManager.getDefaultSharedPreferences(context).getString("timeformat", "0");       	
	    }    	
	   
	/**
	 * The empty default lets makeHTMLPage detect an unset key and use its fallback.
	 */
	private String getSettings(Context context,String param)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(param, "");
	}   	
	
	/**
	 * Bridge object whose methods are called from page script, one per table cell. Each method
	 * converts its cell with getTime and stores the result in the matching outer field.
	 */
	class MyJavaScriptInterface {

		Context context = null;
		public MyJavaScriptInterface(Context con)
		{
			context = con;
		}
       public void fajr(String html)
       {
    	   mFajr = getTime(context, html, "Fajr");
       }
       
       public void sunrise(String html)
       {
    	   mSunrise = getTime(context, html, "Sunrise");
       }
       
       public void zuhr(String html)
       {
    	   mDhuhr = getTime(context, html, "Zuhr");
       }

       public void asr(String html)
       {
    	   mAsr = getTime(context, html, "Asr");
       }
       
       public void magrib(String html)
       {
    	   mMagrib = getTime(context, html, "Magrib");
       }
       
       public void sunset(String html)
       {
    	   mSunset = getTime(context, html, "Sunset");
       }
       
       /**
        * Because isha is read last, this callback redraws the widget using whatever the earlier
        * callbacks have stored by then.
        */
       public void isha(String html)
       {
    	   mIsha = getTime(context, html, "Isha");
    	   updateTimes(context);
       }
      
}	
	
	/**
	 * commit writes synchronously, so the time is stored before getTime returns.
	 */
	private void savePrayerTimes(Context context,String prayer, String time)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        
        editor.putString(prayer+"time", time);
        editor.commit();
	}
}
