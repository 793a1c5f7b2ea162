/*
 * Static helpers shared by the prayer receivers and the widget, all keeping their state in the
 * default SharedPreferences. Prayer times are stored as strings per prayer, and setAlarm parses
 * them into daily repeating alarms, each firing the receiver for its prayer. A receiver in turn
 * shows a notification, may start the azan service, records the current prayer and redraws the
 * widget from the stored times. Volume helpers save the music stream level before raising it, so
 * restoreVolume can put it back later. The remaining getters read user settings with fixed
 * defaults.
 */
package com.dravitor.prayertime;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.Calendar;

public class Utilities {

	/**
	 * Single ID for the app's one prayer notification, so each show_notification replaces the
	 * previous one and dismiss_notification removes it.
	 */
	public static int YOURAPP_NOTIFICATION_ID = 27030;
	/**
	 * Actions set on broadcasts from the widget's buttons; the differing actions keep the update
	 * and open PendingIntents apart, although both use request code 0.
	 */
	final static String UPDATE_ACTION = "com.mobware4u.prayertime.updateAction";
	final static String OPEN_ACTION = "com.mobware4u.prayertime.openAction";

	
	
	/**
	 * Writes defaultValue as the value under key setting; commit writes synchronously, so a
	 * following getSettings sees the new value.
	 */
	public static void saveSettings(Context context, String setting, String defaultValue){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(setting, defaultValue);
		editor.commit();
	}
	
	/**
	 * Returns "" for an unset key; start_azan reads that as the default adhan choice.
	 */
	public static String getSettings(Context context, String setting){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(setting, "") ;
	}
	
	/**
	 * Adds the suffix "time" to the key, so Fajr's time lives under "Fajrtime", apart from any
	 * setting named Fajr.
	 */
	public static void savePrayerTimes(Context context, String setting, String defaultValue){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(setting + "time", defaultValue);
		editor.commit();
	}
	
	public static String getPrayerTimes(Context context, String setting){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(setting + "time", "") ;
	}
	
	/**
	 * The stored current prayer is read by updateWidget to pick the highlighted row.
	 */
	public static void saveCurrentPrayer(Context context, String value){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("currentprayer", value);
		editor.commit();
	}
	
	public static String getCurrentPrayer(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString("currentprayer", "") ;
	}

	/**
	 * Plays only when the ringer is in normal mode and the per-prayer setting "adhan"+namaz is
	 * "adhan" or unset; silent or vibrating phones and other choices get no sound. startService
	 * returns null when the service cannot be found, and that case is only logged.
	 */
	public static void start_azan(Context context, String namaz){
		String azan = Utilities.getSettings(context, "adhan" + namaz);
		AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && ("adhan".equalsIgnoreCase(azan) || "".equalsIgnoreCase(azan))){
			Intent intent = new Intent(context, PrayerTimeAzan.class);
			ComponentName cn = context.startService(intent);
			if (cn == null)
				Log.e("Prayer Time", "ERR :: Azan not started");
		}
	}
	
	public static void stop_azan(Context context){
		Intent intent = new Intent(context, PrayerTimeAzan.class);
		context.stopService(intent);
	}
	/**
	 * Parses an "H:MM" time and schedules the matching receiver to fire daily. requestCode moves
	 * the first trigger that many days ahead, e.g. 1 with "5:07" aims at 05:07 tomorrow. The hour
	 * is the text before the first colon and the minute is the two characters after it; a time
	 * with no colon throws, the exception is caught and logged, and no alarm is set.
	 */
	public static void setAlarm(Context context, String time, String namaz, int requestCode){
		Calendar cal = Calendar.getInstance();
		String timeFormat = getTimeFormat(context);
		try {
			int hour = Integer.parseInt(time.substring(0, time.indexOf(":")));
			int minute = Integer.parseInt(time.substring(time.indexOf(":")+1, time.indexOf(":")+3));
			// The date shift comes before the clock fields are set, and those replace only the
			// minute, second and hour of that day; milliseconds keep their current value.
			cal.add(Calendar.DAY_OF_YEAR, requestCode);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, 0);
			// Timeformat "1" means stored times are 12-hour without AM/PM, so only Fajr, Sunrise
			// and a Zuhr at 11 or 12 are taken as morning or noon; every other prayer gets 12
			// added, e.g. Asr "3:45" becomes 15:45 and a Zuhr of "1:10" becomes 13:10.
			if (timeFormat.equalsIgnoreCase("1")){
				if (namaz.equalsIgnoreCase("Fajr") || namaz.equalsIgnoreCase("Sunrise") || (namaz.equalsIgnoreCase("Zuhr") && hour >= 11))
					cal.set(Calendar.HOUR_OF_DAY, hour);
				else
					cal.set(Calendar.HOUR_OF_DAY, hour + 12);
			}else{
				cal.set(Calendar.HOUR_OF_DAY, hour);
			}
			AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent intent;
			// Any name other than Fajr, Zuhr, Asr or Magrib, including Sunrise and Isha, maps to
			// IshaReceiver.
			if ("Fajr".equalsIgnoreCase(namaz))  intent = new Intent(context, FajrReceiver.class); 
			else if ("zuhr".equalsIgnoreCase(namaz)) intent = new Intent(context, ZuhrReceiver.class); 
			else if ("asr".equalsIgnoreCase(namaz)) intent = new Intent(context, AsrReceiver.class); 
			else if ("magrib".equalsIgnoreCase(namaz)) intent = new Intent(context, MagribReceiver.class); 
			else intent = new Intent(context, IshaReceiver.class); 
			// The same receiver class and request code 0 give the same PendingIntent each time, so
			// cancel removes that prayer's previous alarm before the new one replaces it.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			mgr.cancel(pendingIntent);
			// Repeats every day from the first trigger. A trigger time already in the past fires at
			// once.
			mgr.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
			} catch (Exception e) {
				Log.e("Prayer Time","ERR :: " + e.getLocalizedMessage());
				e.printStackTrace();
			}
	}
	

	/**
	 * Builds the shared notification for a prayer unless the notifications setting is "Never"; the
	 * title shows the prayer and the text shows the next prayer with its stored time.
	 */
	public static void show_notification(Context context, String namaz){
		
		String mode = getNotificationSetting(context);
		
		if (!mode.equalsIgnoreCase("Never")){
			
			// Sunrise and Sunset fold into Fajr and Magrib, so the title, the next prayer and the
			// sound setting all follow those names; Sunset therefore shows Isha as next.
			if (namaz.equalsIgnoreCase("Sunrise")) 
				namaz = "Fajr";
			
			if (namaz.equalsIgnoreCase("Sunset")) 
				namaz = "Magrib";
			
			int icon = R.drawable.icon;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			CharSequence tickerText = "PrayerTime Adhan - " + namaz;
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, tickerText, when);

			CharSequence contentTitle = "Prayer Time - " + namaz;
			
			String next = getNextPrayer(context, namaz);
			String nextTime = getPrayerTimes(context, next);
			CharSequence contentText = "Next " + next + " " + nextTime;

			Intent notificationIntent = new Intent(context, SplashScreenActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			
			// This is the same per-prayer setting that start_azan reads; an unset value falls
			// through to the last branch and gets every default sound, vibration and light.
			String azan = getSettings(context, "adhan" +  namaz);
			if ("silent".equalsIgnoreCase(azan)){
				 notification.defaults |= Notification.DEFAULT_LIGHTS;
			}
			else if ("vibrate".equalsIgnoreCase(azan)){
				 notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			else if (!"adhan".equalsIgnoreCase(azan)){ //Default; the adhan itself is played by the azan service
				notification.defaults |= Notification.DEFAULT_ALL;
			}
			
			//"Always" keeps the notification from being cleared; "Never" returns above
			if (mode.equalsIgnoreCase("Always"))
				notification.flags = Notification.FLAG_NO_CLEAR;
			
			mNotificationManager.notify(YOURAPP_NOTIFICATION_ID, notification);
		}

	}
	
	/**
	 * Maps a name, case-insensitively, to the following one in the daily cycle, with Isha wrapping
	 * to Fajr; any other name, empty included, returns "".
	 */
	public static String getNextPrayer(Context context, String currentPrayer ){
		String nextPrayer="";
		
		if (currentPrayer.equalsIgnoreCase("Fajr"))
			nextPrayer = "Zuhr";
		else if (currentPrayer.equalsIgnoreCase("Zuhr"))
			nextPrayer = "Asr";
		else if (currentPrayer.equalsIgnoreCase("Asr"))
			nextPrayer = "Magrib";
		else if (currentPrayer.equalsIgnoreCase("Magrib"))
			nextPrayer = "Isha";
		else if (currentPrayer.equalsIgnoreCase("Isha"))
			nextPrayer = "Fajr";
		else if (currentPrayer.equalsIgnoreCase("Sunrise"))
			nextPrayer = "Zuhr";
		else if (currentPrayer.equalsIgnoreCase("Sunset"))
			nextPrayer = "Isha";
		
		return nextPrayer;
	}
	
	public static void dismiss_notification(Context context){
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(YOURAPP_NOTIFICATION_ID);
	}
	
	/**
	 * Goes through Double.toString so the decimal digits as printed are rounded: 2.675 to 2 places
	 * gives 2.68, whereas the exact binary value of 2.675 lies just below it and would give 2.67.
	 * Ties round away from zero.
	 */
	public static double round(double value, int decimalPlace){
		
		BigDecimal bd = new BigDecimal(Double.toString(value));
	    bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
	    return bd.doubleValue();
	}	
	
	/**
	 * Each of these getters returns a stored string, with a fixed default when unset, e.g.
	 * timeformat "0" or notifications "Always".
	 */
	public static String getAsrMethod(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("asrmethod", "0");	
	
	}
	public static String getAzanStyle(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("azanstyle", "adhan");	
	
	}
	public static String getTimeFormat(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("timeformat", "0");	
	}
	
	public static String getNotificationSetting(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("notifications", "Always");
	}
	
	public static String getCalculationMethod(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("calculation", "3");	
	
	}
	
	/**
	 * Falls back to 0 for non-numeric text such as "abc"; the outer catch also turns any failure
	 * reading the preference into 0.
	 */
	public static int getAdjustment(Context context){
		int returnValue = 0;
		try{
			String string =  PreferenceManager.getDefaultSharedPreferences(context).getString("adjustment", "0");
			try {
				returnValue = Integer.parseInt(string);
			} catch (Exception e) {
			}
		}catch (Throwable t) {
			t.printStackTrace();
		}
		
		return returnValue;
	}
	
	//returns the time zone offset fetched from the device
	public static String getTimeZone(Context context){
		return fetch_timeZone(context);
	}
	
	//computes the current GMT offset in hours and stores it in the settings
	public static String fetch_timeZone(Context context){
		
		Calendar mCal = java.util.Calendar.getInstance();
		// The offset in milliseconds, standard plus daylight, becomes whole minutes by integer
		// division and then hours: UTC+5:30 gives 19,800,000 / 60000 = 330, and 330 / 60.0 = 5.5,
		// stored as "GMT5.5" and returned as "5.5".
		double timeZone = (mCal.get(Calendar.ZONE_OFFSET) + mCal.get(Calendar.DST_OFFSET)) / 60000 / 60.0;
		// Every call, getTimeZone included, rewrites timezonevalue.
		saveSettings(context, "timezonevalue", "GMT" + timeZone);
		return timeZone + "";
		
	}
	
	
	
	/**
	 * Reads the level saved by setMaxVolume; if none was ever saved, the default 0 sets the music
	 * stream to its lowest level.
	 */
	public static void restoreVolume(Context context){
		int prevVolume = get_currentVolume_int(context);
		AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
	}
	
	/**
	 * Saves the current level first, so it must run before the volume changes; calling it twice
	 * before restoreVolume saves the raised level and loses the original.
	 */
	public static void setMaxVolume(Context context) {
		AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		
		store_currentVolume_int(context);
		int progress = getAdhanVolume_int(context);
		// The adhan volume is a percentage of the stream maximum, truncated: 60 with a max of 15
		// gives 9.0, and 70 gives 10.5, set as 10.
		double volume = ((double)progress/100) * mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)volume, 0);
	}

	public static void store_currentVolume_int(Context context){
		
		AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("currentVolume", vol);
		editor.commit();
	}
	
	public static int get_currentVolume_int(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getInt("currentVolume", 0);
	}

	public static void setAdhanVolume_int(Context context, int vol){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("adhanVolume", vol);
		editor.commit();
	}
	
	/**
	 * The default of 100 means full stream volume for the adhan.
	 */
	public static int getAdhanVolume_int(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getInt("adhanVolume", 100);
	}
	
	/**
	 * Redraws every instance of the widget: each row shows the name and stored time, green for the
	 * stored current prayer and white otherwise, then the method wires the buttons and stamps the
	 * update time.
	 */
	public static void updateWidget(Context context) {
		
		String current = getCurrentPrayer(context);
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

		views.setTextViewText(R.id.fajrprayerTV, "Fajr");
		views.setTextViewText(R.id.fajrprayerTimeTV, getPrayerTimes(context, "Fajr"));
		if (current.equalsIgnoreCase("Fajr")){
			views.setTextColor(R.id.fajrprayerTimeTV, Color.GREEN);
			views.setTextColor(R.id.fajrprayerTV, Color.GREEN);
		}else{
			views.setTextColor(R.id.fajrprayerTimeTV, Color.WHITE);
			views.setTextColor(R.id.fajrprayerTV, Color.WHITE);
		}
		
			views.setTextViewText(R.id.sunriseprayerTV, "Sunrise");
			views.setTextViewText(R.id.sunriseprayerTimeTV, getPrayerTimes(context, "Sunrise"));
			if (current.equalsIgnoreCase("Sunrise")){
				views.setTextColor(R.id.sunriseprayerTimeTV, Color.GREEN);
				views.setTextColor(R.id.sunriseprayerTV, Color.GREEN);
			}else{
				views.setTextColor(R.id.sunriseprayerTimeTV, Color.WHITE);
				views.setTextColor(R.id.sunriseprayerTV, Color.WHITE);
			}
		
		// The label reads Dhuhr while the stored key and the current-prayer name stay Zuhr.
		views.setTextViewText(R.id.zuhrprayerTV, "Dhuhr");
		views.setTextViewText(R.id.zuhrprayerTimeTV, getPrayerTimes(context, "Zuhr"));
		if (current.equalsIgnoreCase("Zuhr")){
			views.setTextColor(R.id.zuhrprayerTimeTV, Color.GREEN);
			views.setTextColor(R.id.zuhrprayerTV, Color.GREEN);
		}else{
			views.setTextColor(R.id.zuhrprayerTimeTV, Color.WHITE);
			views.setTextColor(R.id.zuhrprayerTV, Color.WHITE);
		}
		
			views.setTextViewText(R.id.asrprayerTV, "Asr");
			views.setTextViewText(R.id.asrprayerTimeTV, getPrayerTimes(context, "Asr"));
			if (current.equalsIgnoreCase("Asr")){
				views.setTextColor(R.id.asrprayerTimeTV, Color.GREEN);
				views.setTextColor(R.id.asrprayerTV, Color.GREEN);
			}else{
				views.setTextColor(R.id.asrprayerTimeTV, Color.WHITE);
				views.setTextColor(R.id.asrprayerTV, Color.WHITE);
			}

			views.setTextViewText(R.id.magribprayerTV, "Magrib");
			views.setTextViewText(R.id.magribprayerTimeTV, getPrayerTimes(context, "Magrib"));
			if (current.equalsIgnoreCase("Magrib")){
				views.setTextColor(R.id.magribprayerTimeTV, Color.GREEN);
				views.setTextColor(R.id.magribprayerTV, Color.GREEN);
			}else{
				views.setTextColor(R.id.magribprayerTimeTV, Color.WHITE);
				views.setTextColor(R.id.magribprayerTV, Color.WHITE);
			}

			views.setTextViewText(R.id.sunsetprayerTV, "Sunset");
			views.setTextViewText(R.id.sunsetprayerTimeTV, getPrayerTimes(context, "Sunset"));
			if (current.equalsIgnoreCase("Sunset")){
				views.setTextColor(R.id.sunsetprayerTimeTV, Color.GREEN);
				views.setTextColor(R.id.sunsetprayerTV, Color.GREEN);
			}else{
				views.setTextColor(R.id.sunsetprayerTimeTV, Color.WHITE);
				views.setTextColor(R.id.sunsetprayerTV, Color.WHITE);
			}

		views.setTextViewText(R.id.ishaprayerTV, "Isha");
		views.setTextViewText(R.id.ishaprayerTimeTV, getPrayerTimes(context, "Isha"));
		if (current.equalsIgnoreCase("Isha")){
			views.setTextColor(R.id.ishaprayerTimeTV, Color.GREEN);
			views.setTextColor(R.id.ishaprayerTV, Color.GREEN);
		}else{
			views.setTextColor(R.id.ishaprayerTimeTV, Color.WHITE);
			views.setTextColor(R.id.ishaprayerTV, Color.WHITE);
		}
		
		// Both buttons broadcast back to PrayerTimeWidget and are told apart only by their action.
		Intent updateIntent = new Intent(context, PrayerTimeWidget.class);
		updateIntent.setAction(UPDATE_ACTION);
		PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, 0);
		views.setOnClickPendingIntent(R.id.updateB, updatePendingIntent);

		Intent openIntent = new Intent(context, PrayerTimeWidget.class);
		openIntent.setAction(OPEN_ACTION);
		PendingIntent openPendingIntent = PendingIntent.getBroadcast(context, 0, openIntent, 0);
		views.setOnClickPendingIntent(R.id.openappB, openPendingIntent);
		views.setOnClickPendingIntent(R.id.iconIV, openPendingIntent);
		
		Calendar cal = Calendar.getInstance();
		// Minutes are zero-padded, so 9:05 shows as "9:05".
		views.setCharSequence(R.id.updateB, "setText", "updated @ " + cal.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", cal.get(Calendar.MINUTE)) );
		
		ComponentName thisWidget = new ComponentName( context, PrayerTimeWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, views);
		
		Toast.makeText(context, "updated", Toast.LENGTH_SHORT).show();
		// The second toast shows the current prayer name, which is empty when none has been
		// stored.
		Toast.makeText(context, current, Toast.LENGTH_SHORT).show();

	}
	
	
}
