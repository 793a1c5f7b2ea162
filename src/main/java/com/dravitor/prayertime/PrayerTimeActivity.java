/*
 * Main screen. It builds a fixed seven-row list of prayer and sun times from Utilities, shows it
 * through PrayerListAdapter with a slide-in animation, and lets the user tap a prayer to choose
 * its adhan style. The chosen style is stored under "adhan" plus the prayer name, and the adapter
 * is then told to redraw. On start it shows the help page once per VERSION, and it posts the
 * current-prayer notification when the notification setting is "Always". The options menu opens
 * PrayerSettings, shows the help page or closes the screen.
 */
package com.dravitor.prayertime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitor.prayertime.settings.PrayerSettings;

import java.io.File;
import java.util.ArrayList;

public class PrayerTimeActivity extends Activity {

	/**
	 * Forms part of the first-run marker file name, so a new value makes the help page show again
	 * on the next launch.
	 */
	public static String VERSION = "4.0";
	ListView mPrayerLV;
	ArrayList<Prayer> mPrayerList;
	PrayerListAdapter prayerAdapter = null;

	/**
	 * Menu item ids offset from Menu.FIRST; onOptionsItemSelected switches on these values.
	 */
	static final int SETTINGS_OPTION = Menu.FIRST;
	static final int ABOUT_OPTION = Menu.FIRST + 1;
	static final int EXIT_OPTION = Menu.FIRST + 2;
	static int PREFERENCES_GROUP_ID = 0; // create group

	private Context mContext = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		// initialize() fills the list before the adapter wraps it, so the first layout already
		// shows all seven rows without a notifyDataSetChanged call.
		mPrayerList = new ArrayList<Prayer>();
		initialize();
		mPrayerLV = (ListView) findViewById(R.id.prayerLV);
		prayerAdapter = new PrayerListAdapter(this, R.layout.prayer_row,mPrayerList);
		mPrayerLV.setAdapter(prayerAdapter);
		
		// Each row fades in over 50 ms while it slides down from one row height above its place
		// over 500 ms.
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		set.addAnimation(animation);

		// The set lasts 500 ms, its longest child, so a delay of 0.5 starts each row 250 ms after
		// the one before it.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		mPrayerLV.setLayoutAnimation(controller);
		
		mPrayerLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						// The prayer name is read back from the tapped row's TextView; taps on
						// Sunrise and Sunset do nothing because those rows have no adhan.
						TextView tv = (TextView) view.findViewById(R.id.prayerTV);
						String prayer = tv.getText() + "";
						if(prayer.equalsIgnoreCase("Sunrise") || prayer.equalsIgnoreCase("Sunset"))
						{
							
						}
						else
						{
							show_AdhanStyleSelection(prayer);
						}
					}
			
		});
		
		isFirstTime();
		
		// Notification
		String notificationSetting = Utilities.getNotificationSetting(this);
		// Any other setting value posts nothing from here.
		if(notificationSetting.equalsIgnoreCase("Always"))
		{
			Utilities.show_notification(this, Utilities.getCurrentPrayer(this));
		}
		
	}

	@Override
	public void onPause()
	{
		finish();
		super.onDestroy();
	}
	
	/**
	 * An empty file named first_ plus VERSION in app storage marks that help has been shown. If
	 * the file is missing it is created and help is displayed, and if creating it fails, help
	 * shows again on the next launch.
	 */
	private void isFirstTime()
	{
		File marker = new File(this.getFilesDir().getAbsolutePath()+"/first_"+VERSION);
		if(!marker.exists())
		{
			try{marker.createNewFile();}catch(Exception ex){}
			displayHelp();
		}
	}
	
	/**
	 * Rows are added in display order Fajr, Sunrise, Zuhr, Asr, Magrib, Sunset, Isha; only the add
	 * order matters, not the order the objects are created. Each time arrives from Utilities as a
	 * ready-made string.
	 */
	private void initialize() {
		Prayer fajr = new Prayer(false, "Fajr", Utilities.getPrayerTimes(this,"Fajr"));
		Prayer sunrise = new Prayer(false, "Sunrise", Utilities.getPrayerTimes(this,"Sunrise"));
		Prayer zuhr = new Prayer(false, "Zuhr", Utilities.getPrayerTimes(this,"Zuhr"));
		Prayer magrib = new Prayer(false, "Magrib", Utilities.getPrayerTimes(this,"Magrib"));
		Prayer sunset = new Prayer(false, "Sunset", Utilities.getPrayerTimes(this,"Sunset"));
		Prayer asr = new Prayer(false, "Asr", Utilities.getPrayerTimes(this,"Asr"));
		Prayer isha = new Prayer(false, "Isha", Utilities.getPrayerTimes(this,"Isha"));
		
		mPrayerList.add(fajr);
		mPrayerList.add(sunrise);
		mPrayerList.add(zuhr);
		mPrayerList.add(asr);
		mPrayerList.add(magrib);
		mPrayerList.add(sunset);
		mPrayerList.add(isha);
		
		// When no current prayer has been saved yet, Isha is stored, so the adapter highlight and
		// the notification always have a prayer name to match.
		if(Utilities.getCurrentPrayer(this).equalsIgnoreCase(""))
		{
			Utilities.saveCurrentPrayer(this, "Isha");
		}
		
		// Sunrise and Sunset are set to silent on every start, which gives their style keys a
		// fixed value.
		Utilities.saveSettings(mContext,"adhanSunrise", "silent");
		Utilities.saveSettings(mContext,"adhanSunset", "silent");
	}

	private void show_AdhanStyleSelection(final String prayer) {
		
		// The choices double as the stored values; the adapter maps each one to an icon and shows
		// the adhan icon for any other value.
		final CharSequence[] choices = {"adhan", "vibrate","beep", "silent" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Adhan Style - " + prayer);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		builder.setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// For example, tapping Asr and picking beep stores "beep" under "adhanAsr", and
				// notifyDataSetChanged then redraws that row's icon.
				Utilities.saveSettings(mContext,"adhan"+prayer, String.valueOf(choices[item]));
				prayerAdapter.notifyDataSetChanged();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	

	/**
	 * Shows a fixed text dialog with setup steps, titled with VERSION.
	 */
	public void show_about() {
		String message = "Please configure your settings before use.Use Menu-Settings.\n\n";
		message += "1) Select your location. The app automatically detects your location as obtained from GPS or cell network. If location is not accurate, please run google map with GPS enabled to get you current location and then run the app again.\nChoose manual if you want to set the location yourself.\n\n";
		message += "2) Select desired calculation method and Asr method.\n\n";
		message += "3) Select 'Adjustment in minutes' to offset the prayer times. Enter negative values to offset back and positive values to offset forward\n\n";
		message += "4) Select Notifications settings - for notifications in the status bar :-Always show notification, Only during adhan and never show notifications\n\n";
		message += "5) Click on a prayer to set the adhan mode. adhan modes available :- silent,beep,vibrate and adhan.\n\n";
		message += "6) Shake the phone horizontally to pause adhan";
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Prayer Time v" + VERSION);
		alertDialog.setMessage("Developed By: \n\tAlex Roe\n" + "\talex@devmail.example\n\n"+message);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		MenuItem item;
		// All three items share group 0 and order 0, so they appear in the order they are added.
		item = menu.add(PREFERENCES_GROUP_ID, SETTINGS_OPTION, 0, "Settings");
		item.setIcon(android.R.drawable.ic_menu_revert);

		item = menu.add(PREFERENCES_GROUP_ID, ABOUT_OPTION, 0, "Help");
		item.setIcon(android.R.drawable.ic_menu_help);

		item = menu.add(PREFERENCES_GROUP_ID, EXIT_OPTION, 0, "Exit");
		item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case SETTINGS_OPTION:
			Intent setting = new Intent(mContext, PrayerSettings.class);
			startActivity(setting);
			break;
		case ABOUT_OPTION:
			displayHelp();
			break;
		case EXIT_OPTION:
			super.onDestroy();
			finish();
			break;

		}
		return true;
	}
	private void displayHelp() {
		
		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View helpLayout = li.inflate(R.layout.help, null);
		WebView web = (WebView) helpLayout.findViewById(R.id.webView);
		web.setHorizontalScrollBarEnabled(false);
		web.loadUrl("file:///android_asset/help.htm");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(helpLayout);

		AlertDialog helpDialog = builder.create();
		helpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});

		helpDialog.setButton("Dismiss", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		helpDialog.show();
	}
}
