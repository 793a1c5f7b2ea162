/*
 * Plays the adhan as a started service. On creation it raises the volume, plays the Fajr recording
 * when the saved current prayer is Fajr and the general recording otherwise, and listens to the
 * accelerometer. It stops itself when playback completes or the phone is shaken, and onDestroy
 * then releases the player, unregisters the listener and restores the volume.
 */
package com.dravitor.prayertime;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class PrayerTimeAzan extends Service {

	MediaPlayer mp=null;
	
	private SensorManager manager;
	/**
	 * Last x-axis reading, compared with the next reading to detect a shake. It starts below any
	 * reading, so the first reading is never taken for a shake.
	 */
	float shakeValue=Float.NEGATIVE_INFINITY;
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		Utilities.setMaxVolume(this);
		if(Utilities.getCurrentPrayer(this).equalsIgnoreCase("Fajr"))
			mp = MediaPlayer.create(this, R.raw.fajr);
		else
			mp = MediaPlayer.create(PrayerTimeAzan.this, R.raw.azan1);
		mp.setOnCompletionListener(azan_complete);
		mp.start();

		try {
			manager = (SensorManager) getSystemService(Service.SENSOR_SERVICE);
			Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			manager.registerListener(listener, sensor,SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}


	@Override
	public void onDestroy() {
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
		manager.unregisterListener(listener);
		Utilities.restoreVolume(this);
	}

	private MediaPlayer.OnCompletionListener azan_complete = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			PrayerTimeAzan.this.stopSelf();
		}
	};

	private SensorEventListener listener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			// A sharp drop on the x axis counts as a shake and stops the adhan
			if ((shakeValue) - event.values[0] > 5){
				PrayerTimeAzan.this.stopSelf();
			}

			// The reading is stored after the check so that each event is compared with the one
			// just before it.
			shakeValue = event.values[0];

		}

	};

}
