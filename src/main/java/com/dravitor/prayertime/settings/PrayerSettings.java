/*
 * Shows the app's settings screen from a preference XML resource and keeps each preference's
 * summary text in step with its stored value, both when the screen opens and when the user changes
 * it. Most list preferences store an index that is turned into a label from a string array, while
 * location, notification and adhan volume also write extra values or trigger side effects through
 * Utilities. Location comes either from the last-known GPS or network fix, falling back to the
 * stored coordinates, or from a manual-entry dialog, with reverse geocoding for a readable
 * address. The volume dialog plays a bundled recording at the chosen level, and the device volume
 * stored at the end of onCreate is put back by onKeyDown once the slider has moved.
 */
package com.dravitor.prayertime.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.dravitor.prayertime.PrayerTimeActivity;
import com.dravitor.prayertime.R;
import com.dravitor.prayertime.SplashScreenActivity;
import com.dravitor.prayertime.Utilities;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class PrayerSettings extends PreferenceActivity{
	ListPreference mLocationPref=null;
	ListPreference mTimeformatPref=null;
	ListPreference mCalculationPref=null;
	ListPreference mAsrmethodPref=null;
	EditTextPreference mAdjustmentPref=null;
	Preference mFeedbackPref=null;
	Preference mIssuePref=null;
	Preference mHelpPref=null;
	Preference mAdanVolPref=null;
	ListPreference mNotificationPref=null;
	/**
	 * Kept as a field so the anonymous listeners below can reach the activity as a Context without
	 * qualifying this.
	 */
	Context mContext=this;
	/**
	 * Set by the volume slider and read in onKeyDown to decide whether the stream volume saved in
	 * onCreate must be restored.
	 */
	boolean isVolChanged=false;
	
	@Override
	public void onCreate(Bundle savedInstancestate) {
		super.onCreate(savedInstancestate);
		addPreferencesFromResource(R.xml.prayersetting);
		setTheme(R.style.PCategory);
		setProgressBarIndeterminateVisibility(false);	

		// Each list preference below follows the same pattern: an empty stored value shows a hint,
		// otherwise the value is parsed as an index into the matching string array, so "1" shows
		// array[1]. A non-numeric or out-of-range value is caught and leaves the XML summary in
		// place.
		mTimeformatPref = (ListPreference) findPreference("timeformat");
		String format=Utilities.getTimeFormat(this);
		if(format.equalsIgnoreCase(""))
			mTimeformatPref.setSummary("select whether 12hr/24hr format");
		else
		{
			try{
				int index=Integer.parseInt(format);
				String[]array=getResources().getStringArray(R.array.timeformat_array);
				mTimeformatPref.setSummary(array[index]);
			}catch(Exception e){}
		}
		// Returning true lets the new value be persisted; the summary is refreshed first from the
		// same index lookup as above.
		mTimeformatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try{
					int index=Integer.parseInt(newValue.toString());
					String[]array=getResources().getStringArray(R.array.timeformat_array);
					mTimeformatPref.setSummary(array[index]);
				}catch(Exception e){}
				return true;
			}
		});
		
		mCalculationPref = (ListPreference) findPreference("calculation");
		String calculation_method=Utilities.getCalculationMethod(this);
		if(calculation_method.equalsIgnoreCase(""))
			mCalculationPref.setSummary("select prayer calculation method");
		else
		{
			try{
				int index=Integer.parseInt(calculation_method);
				String[]array=getResources().getStringArray(R.array.calcu_array);
				mCalculationPref.setSummary(array[index]);
			}catch(Exception e){}
		}	
		mCalculationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try{
					int index=Integer.parseInt(newValue.toString());
					String[]array=getResources().getStringArray(R.array.calcu_array);
					mCalculationPref.setSummary(array[index]);
				}catch(Exception e){}
				return true;
			}
		});
		
		mAsrmethodPref = (ListPreference) findPreference("asrmethod");
		String asr=Utilities.getAsrMethod(this);
		if(asr.equalsIgnoreCase(""))
			mAsrmethodPref.setSummary("select asr method");
		else
		{
			try{
				int index=Integer.parseInt(asr);
				String[]array=getResources().getStringArray(R.array.asr_array);
				mAsrmethodPref.setSummary(array[index]);
			}catch(Exception e){}
		}
		mAsrmethodPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try{
					int index=Integer.parseInt(newValue.toString());
					String[]array=getResources().getStringArray(R.array.asr_array);
					mAsrmethodPref.setSummary(array[index]);
				}catch(Exception e){}
				return true;
			}
		});
		
		mAdjustmentPref =(EditTextPreference) findPreference("adjustment");
		int adjustment=Utilities.getAdjustment(this);
		// Zero is treated as unset and shows the hint; any other value, for example -5, shows "-5
		// minutes".
		if(adjustment==0)
			mAdjustmentPref.setSummary("Time Adjustment in minutes");
		else
			mAdjustmentPref.setSummary(adjustment+" minutes");
		
		mAdjustmentPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The raw entered text is shown as is; no parsing or range check happens here.
				mAdjustmentPref.setSummary(newValue+" minutes");	
				return true;
			}
		});
		
		mLocationPref = (ListPreference) findPreference("location");
		
		// Null when no coordinates are stored or they do not parse, which shows the prompt instead
		// of a Lat/Lng line.
		GeoPoint saved=getSavedLocation();	
		if(saved==null)
			mLocationPref.setSummary("Select location");
		else
		{
			// getLocationAddress returns an empty string rather than null when geocoding finds
			// nothing, so the first branch runs even without an address and the line ends after
			// the newline.
			String address=getLocationAddress(saved);
			if(address!=null)
				mLocationPref.setSummary("Lat: "+saved.getLatitudeE6()/1E6+",\tLng: "+ saved.getLongitudeE6()/1E6+"\n"+address);
			else
				mLocationPref.setSummary("Lat: "+saved.getLatitudeE6()/1E6+",\tLng: "+ saved.getLongitudeE6()/1E6+"\n");	
		}
		
		mLocationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Any choice other than "Automatic" opens the manual dialog, which returns at
					// once and saves later from its Apply button. In that path point and loc stay
					// null here, so neither summary update below runs.
					String selection=newValue.toString();
					GeoPoint point=null;
					String loc=null;
					if(selection.equalsIgnoreCase("Automatic"))
					{
						// May come from a GPS fix, a network fix or the stored coordinates. The
						// value is written back as degrees by dividing the microdegree integers by
						// 1E6, so 21.4225 becomes 21422500 and is saved as "21.4225".
						point=getLastLocation();
						if(point!=null)
						{
							Utilities.saveSettings(mContext, "latitude", point.getLatitudeE6()/1E6+"");
							Utilities.saveSettings(mContext, "longitude", point.getLongitudeE6()/1E6+"");
							loc=getLocationAddress(point);
						}
					}
					else
						display_ManualLocation();
					// If no location was found at all, nothing is saved and the summary is left
					// unchanged, yet true is still returned so the list choice is persisted.
					if(loc!=null)
						mLocationPref.setSummary("Lat: "+point.getLatitudeE6()/1E6+",\tLng: "+ point.getLongitudeE6()/1E6+"\n"+loc);
					else if(point!=null)
						mLocationPref.setSummary("Lat: "+point.getLatitudeE6()/1E6+",\nLng: "+ point.getLongitudeE6()/1E6+"\n");
				return true;
			}
		});	
 
		mFeedbackPref=findPreference("email");
		mFeedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
			public boolean onPreferenceClick(Preference preference) {
				sendEmail();
				return true;
			}
		});
		
		mIssuePref=findPreference("issue");
		mIssuePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
			public boolean onPreferenceClick(Preference preference) {
				sendIssue();
				return true;
			}
		});
		
		mHelpPref=findPreference("help");
		mHelpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
			public boolean onPreferenceClick(Preference preference) {
				displayHelp();
				return true;
			}
		});
		
		mNotificationPref = (ListPreference) findPreference("notifications");
		String notificationSetting=Utilities.getNotificationSetting(this);
		// Unlike the index-based lists, the notification value itself is shown as the summary.
		if(notificationSetting.equalsIgnoreCase(""))
			mNotificationPref.setSummary("select notification mode");
		else
			mNotificationPref.setSummary(notificationSetting);
		mNotificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
					String selection=newValue.toString();
					mNotificationPref.setSummary(selection);
					// Choosing "Always" shows the notification for the current prayer at once; any
					// other choice dismisses it.
					if(selection.equalsIgnoreCase("Always"))
						Utilities.show_notification(mContext,Utilities.getCurrentPrayer(mContext));
					else
						Utilities.dismiss_notification(mContext);
				return true;
			}
		});	
		
		mAdanVolPref=findPreference("adhanVolume");
		mAdanVolPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
			public boolean onPreferenceClick(Preference preference) {
				setVolume();
				return true;
			}
		});
		
		// Records the device volume before the volume dialog can change it, so onKeyDown has a
		// value to restore.
		Utilities.store_currentVolume_int(PrayerSettings.this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		// Runs for any key press, not only Back, whenever the slider has moved during this
		// screen's lifetime.
		if(isVolChanged)
			Utilities.restoreVolume(PrayerSettings.this);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back opens SplashScreenActivity, and the key is then still passed on to the default
			// handling.
			startActivity(new Intent(mContext,SplashScreenActivity.class));
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Opens the system chooser with a feedback email whose subject carries the app version and
	 * whose body is empty.
	 */
	private void sendEmail()
	{
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] {"support@mail.example"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Feedback Prayer Time App v"+PrayerTimeActivity.VERSION);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,"");
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	
	/**
	 * Builds an issue-report email prefilled with the time zone, coordinates and geocoded address.
	 * Each location field is left blank when getLastLocation finds no location at all.
	 */
	private void sendIssue()
	{
		GeoPoint location=getLastLocation();
		String msg="The problem description: \n\n\n\nMy details :- \n" +
				"TIME ZONE = "+Utilities.getTimeZone(this)+"\n" +
				"LATITUDE = "+ (location==null ? "" : location.getLatitudeE6()/1E6)+"\n" +
				"LONGITUDE ="+ (location==null ? "" : location.getLongitudeE6()/1E6)+"\n" +
				"ADDRESS =" +(location==null ? "" : getLocationAddress(location))+"";
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] {"support@mail.example"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Report Issue Prayer Time App v"+PrayerTimeActivity.VERSION);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,msg);
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	/**
	 * Reads the stored degree strings and converts them to microdegrees. A missing or unparsable
	 * value, including null, makes parseDouble throw; the exception is caught and null is
	 * returned.
	 */
	private GeoPoint getSavedLocation()
	{
		String latitude=Utilities.getSettings(this, "latitude");
		String longitude=Utilities.getSettings(this, "longitude");
		GeoPoint loc = null; 
		try
		{
			loc = new GeoPoint((int) ((Double.parseDouble(latitude)) * 1E6),(int) ((Double.parseDouble(longitude)) * 1E6));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return loc;
	}

	/**
	 * Shows a dialog with latitude and longitude fields and returns immediately; all saving
	 * happens in the Apply handler.
	 */
	public void display_ManualLocation()
	{
		setProgressBarIndeterminateVisibility(false);
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = li.inflate(R.layout.manuallocation, null);
		final EditText latitudeET=(EditText)layout.findViewById(R.id.latET);
		final EditText longitudeET=(EditText)layout.findViewById(R.id.longET);
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle("Enter Location");
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {			 
			public void onCancel(DialogInterface dialog) {			
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Concatenating with "" turns the Editable contents into a String.
				String latitude=""+latitudeET.getText();
				String longitude=""+longitudeET.getText();
				GeoPoint loc = null;
				try
				{
					// The GeoPoint is built only to validate that both fields parse as doubles;
					// the strings themselves are what gets stored.
					loc = new GeoPoint((int) ((Double.parseDouble(latitude)) * 1E6),(int) ((Double.parseDouble(longitude)) * 1E6));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if(loc!=null)
				{
					Utilities.saveSettings(PrayerSettings.this, "latitude", latitude);
					Utilities.saveSettings(PrayerSettings.this, "longitude", longitude);
					String address=getLocationAddress(loc);
					// The summary is updated only when geocoding yields a non-empty address; the
					// coordinates are saved and "saved" is shown either way.
					if(!address.equalsIgnoreCase(""))
						mLocationPref.setSummary("Lat: "+loc.getLatitudeE6()/1E6+",\tLng: "+ loc.getLongitudeE6()/1E6+"\n"+address);
					Toast.makeText(mContext, "saved", Toast.LENGTH_SHORT).show();
				}	
				else
					Toast.makeText(mContext, "Invalid location!", Toast.LENGTH_SHORT).show();
				}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Returns true when there is no current best or when location is not older than
	 * currentBestLocation by more than the negated THRESHOLD, and false when location is null. The
	 * final expression reduces to !isSignificantlyOlder once both nulls are handled.
	 */
	private boolean isBetterLocation(Location location,Location currentBestLocation) 
	{
		final int THRESHOLD = -1702967296;	
		if (currentBestLocation == null) {
			return true;
		}	
		if (location == null)
			return false;
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > THRESHOLD;
		boolean isSignificantlyOlder = timeDelta < -THRESHOLD;
				return isSignificantlyNewer ? true :
				isSignificantlyOlder ? false : true;
	}
	
	/**
	 * getLastKnownLocation returns null when a provider has no cached fix. A null GPS fix makes
	 * isBetterLocation choose network, and a null network fix makes it choose GPS. If the chosen
	 * fix is also null, the stored coordinates are used, so null is returned only when neither
	 * provider nor the settings yield a location.
	 */
	private GeoPoint getLastLocation()
	{
		LocationManager mManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location gps = mManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location network=mManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		GeoPoint current=null;
		if(isBetterLocation(gps, network))
		{
			if(gps!=null)
				current=new GeoPoint((int) (gps.getLatitude()*1E6),(int)(gps.getLongitude()* 1E6));
			else
				current=getSavedLocation();
		}
		else
		{
			if(network!=null)
				current=new GeoPoint((int) (network.getLatitude()*1E6),(int)(network.getLongitude()* 1E6));
			else
				current=getSavedLocation();
		}
		return current;
	}

	/**
	 * Reverse-geocodes one result and joins its locality, admin area and country, skipping null
	 * parts, each followed by a space. It returns an empty string when there are no results or an
	 * IOException occurs.
	 */
	private String getLocationAddress(GeoPoint loc)
	{
		Geocoder geoCoder=new Geocoder(mContext, Locale.getDefault());
		String address="";
		try {
			List<Address> addresses=geoCoder.getFromLocation(loc.getLatitudeE6()/1E6,loc.getLongitudeE6()/1E6 , 1);
			if(addresses.size()>0)
			{
				String locality=addresses.get(0).getLocality();
				String area=addresses.get(0).getAdminArea();
				String country = addresses.get(0).getCountryName();
				if(locality!=null)
					address+=locality+" ";
				if(area!=null)
					address+=area+" ";
				if(country!=null)
					address+=country+" ";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return address;
	}

	private final int MINUTES=-1702967296;
	/**
	 * Builds a dialog with a slider, a percent label and a play button around a single MediaPlayer
	 * for the bundled recording. That player is shared by all the listeners and released when the
	 * dialog is dismissed.
	 */
	private void setVolume()
	{
		final MediaPlayer mp=MediaPlayer.create(mContext, R.raw.azan1);
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = li.inflate(R.layout.volume, null);
		final TextView volumeTV=(TextView)layout.findViewById(R.id.volumeTV);
		volumeTV.setText(Utilities.getAdhanVolume_int(mContext)+"%");
		Button playB=(Button)layout.findViewById(R.id.playB);
		playB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    // Maps the stored percentage onto the music stream's range: 50% with a maximum of 15
		    // gives 7.5, and the int cast sets the stream to 7.
		    int volume=Utilities.getAdhanVolume_int(mContext);
			AudioManager mAudioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
			int maxVolume =mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			double newVolume = ((double)volume/100) * maxVolume;
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,(int)newVolume,0);
			mp.setVolume(volume, volume);
			// Rewinds before starting so each press plays from the beginning, even after a pause
			// from the slider.
			mp.seekTo(0);
			mp.start();
			}
		});
		
		SeekBar volumeSB=(SeekBar)layout.findViewById(R.id.volumeSB);
		// The listener is attached after the initial progress is set, so opening the dialog never
		// counts as a change.
		volumeSB.setProgress(Utilities.getAdhanVolume_int(mContext));
		volumeSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {			
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			// Every slider movement pauses any playback, updates the label and saves the new
			// percentage at once. Cancel therefore does not undo the stored value.
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				isVolChanged=true;
				if(mp.isPlaying())
					mp.pause();
				volumeTV.setText(progress+"%");
				Utilities.setAdhanVolume_int(mContext, progress);		
			}
		});
		
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle("Set adhan volume");
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {			 
			public void onCancel(DialogInterface dialog) {
				// Apply, Cancel and a back-press cancel all stop playback and dismiss the dialog.
				// The dismiss listener then releases the player, so it is not used after this
				// dialog closes.
				if(mp.isPlaying())
					mp.stop();
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(mp.isPlaying())
					mp.stop();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(mp.isPlaying())
					mp.stop();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				mp.release();
			}
		});
		alert.show();
	}
	
	/**
	 * Shows the bundled help.htm asset from the app's assets folder in a WebView inside a dialog
	 * with a single Dismiss button.
	 */
	private void displayHelp()
	{
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = li.inflate(R.layout.help, null);		
		WebView web=(WebView)layout.findViewById(R.id.webView);
		web.setHorizontalScrollBarEnabled(false);
		web.loadUrl("file:///android_asset/help.htm");
		
	 	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setView(layout);
		    AlertDialog helpDialog = builder.create();
		    helpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
        		}
        	});
		    helpDialog.setButton("Dismiss", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.dismiss();   	
		        }
		    });	    
		 helpDialog.show();
	}	
	
}
