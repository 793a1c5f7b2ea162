/*
 * Exercises the per-prayer alarm receivers and the adhan service under Robolectric. Each alarm
 * test broadcasts to one receiver and drains the main looper so its work finishes. It then reads
 * what followed: the posted notification, the saved current prayer, the widget's colours, started
 * services or the music stream volume. Setup makes every fake MediaPlayer one second long and
 * records the last one created in played. The service tests use this to see which track plays and
 * to let playback finish. The music volume starts at 3, so tests can see it raised and then put
 * back.
 */
package com.dravitor.prayertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PrayerAlarmTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Application.AUDIO_SERVICE);
	/**
	 * Holds whichever MediaPlayer the code under test created last, set by the create listener.
	 */
	private MediaPlayer played;

	@Before
	public void device() {
		// Every source reports a 1000 ms duration, so playback completes once the looper clock
		// passes one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played = player);
		// The known starting volume that the service test expects back after destroy.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
	}

	/**
	 * Sends an explicit broadcast to the receiver class and idles the main looper so onReceive and
	 * anything it posts run. Returns the notification under the app's one id, or null when none is
	 * posted.
	 */
	Notification alarm(Class<?> receiver) {
		app.sendBroadcast(new Intent(app, receiver));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
				.getNotification(Utilities.YOURAPP_NOTIFICATION_ID);
	}

	@Test
	public void eachAlarmNotifiesSavesItsPrayerAndRefreshesTheWidget() {
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
		// The widget is placed first so each alarm's widget refresh shows up in this same view.
		View widget = host.getViewFor(host.createWidget(PrayerTimeWidget.class, R.layout.widget));
		shadowOf(Looper.getMainLooper()).idle();
		// Each pair is the prayer the alarm fires for and the prayer the notification names as
		// next; Isha wraps round to Fajr.
		String[][] alarms = { { "Fajr", "Zuhr" }, { "Zuhr", "Asr" }, { "Asr", "Magrib" }, { "Magrib", "Isha" }, { "Isha", "Fajr" } };
		int[] rows = { R.id.fajrprayerTV, R.id.zuhrprayerTV, R.id.asrprayerTV, R.id.magribprayerTV, R.id.ishaprayerTV };
		for (int i = 0; i < alarms.length; i++) {
			// RECEIVERS runs Fajr, Zuhr, Asr, Magrib, Isha, so index i picks the matching
			// receiver, pair and widget row.
			Notification posted = alarm(SplashScreenActivityTest.RECEIVERS[i]);
			assertEquals("Prayer Time - " + alarms[i][0], shadowOf(posted).getContentTitle().toString());
			assertEquals("Next " + alarms[i][1] + " " + Utilities.getPrayerTimes(app, alarms[i][1]), shadowOf(posted).getContentText().toString());
			assertEquals(alarms[i][0], Utilities.getCurrentPrayer(app));
			// The row of the prayer just alarmed turns green.
			assertEquals(Color.GREEN, ((TextView) widget.findViewById(rows[i])).getCurrentTextColor());
			assertTrue(((TextView) widget.findViewById(R.id.updateB)).getText().toString().matches("updated @ \\d+:\\d\\d"));
		}
	}

	@Test
	public void theNotificationFollowsTheModeAndTheAdhanStyle() {
		Utilities.saveSettings(app, "notifications", "Never");
		assertNull(alarm(AsrReceiver.class));
		Utilities.saveSettings(app, "notifications", "Only during adhan");
		// In this mode the notification can be cleared by the user.
		assertEquals(0, alarm(AsrReceiver.class).flags & Notification.FLAG_NO_CLEAR);
		assertEquals(Notification.DEFAULT_ALL, alarm(AsrReceiver.class).defaults);
		Utilities.saveSettings(app, "notifications", "Always");
		assertEquals(Notification.FLAG_NO_CLEAR, alarm(AsrReceiver.class).flags & Notification.FLAG_NO_CLEAR);
		// Each style is paired with the defaults at the same index: adhan sets none, vibrate sets
		// vibrate, silent keeps lights only and beep sets all.
		String[] styles = { "adhan", "vibrate", "silent", "beep" };
		int[] defaults = { 0, Notification.DEFAULT_VIBRATE, Notification.DEFAULT_LIGHTS, Notification.DEFAULT_ALL };
		for (int i = 0; i < styles.length; i++) {
			Utilities.saveSettings(app, "adhanAsr", styles[i]);
			assertEquals(styles[i], defaults[i], alarm(AsrReceiver.class).defaults);
		}
	}

	@Test
	public void theAdhanStartsOnlyInNormalRingerModeForAdhanStyle() {
		// With default settings the Isha alarm starts the adhan service. getNextStartedService
		// consumes that entry, so each later null means nothing new was started.
		alarm(IshaReceiver.class);
		assertEquals(PrayerTimeAzan.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Utilities.saveSettings(app, "adhanIsha", "vibrate");
		alarm(IshaReceiver.class);
		assertNull(shadowOf(app).getNextStartedService());
		Utilities.saveSettings(app, "adhanIsha", "adhan");
		// The style is back on adhan, so the silent ringer alone is what keeps the service from
		// starting.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		alarm(IshaReceiver.class);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void theServicePlaysAtTheSavedVolumeStopsWhenDoneAndRestores() {
		// The volume is a percentage of the music stream's maximum, as the assert below computes
		// it: a maximum of 15 would give (int)(0.6*15) = 9.
		Utilities.setAdhanVolume_int(app, 60);
		Utilities.saveCurrentPrayer(app, "Fajr");
		ServiceController<PrayerTimeAzan> fajr = Robolectric.buildService(PrayerTimeAzan.class).create();
		assertEquals(R.raw.fajr, shadowOf(played).getSourceResId());
		assertTrue(played.isPlaying());
		assertEquals((int) (0.6 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Two seconds passes the one-second fake duration, so completion fires and the Fajr
		// service stops itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(fajr.get()).isStoppedBySelf());
		fajr.destroy();
		// After destroy the stream is back at the 3 set in device().
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Asr plays a different track. Since the looper is not advanced this time, the service has
		// not stopped.
		Utilities.saveCurrentPrayer(app, "Asr");
		ServiceController<PrayerTimeAzan> asr = Robolectric.buildService(PrayerTimeAzan.class).create();
		assertEquals(R.raw.azan1, shadowOf(played).getSourceResId());
		assertTrue(!shadowOf(asr.get()).isStoppedBySelf());
	}

	@Test
	public void aShakeStopsTheAdhan() {
		SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		PrayerTimeAzan adhan = Robolectric.buildService(PrayerTimeAzan.class).create().get();
		// Gravity lies almost wholly along x, the device on its side; this reading must not stop
		// the adhan.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { -9, 0, 0 }).build()); // on its side
		assertTrue(!shadowOf(adhan).isStoppedBySelf());
		// A tilted reading, with x at 6 and z at 9, must not stop it either.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 6, 0, 9 }).build());
		assertTrue(!shadowOf(adhan).isStoppedBySelf());
		// Only this reading, gravity wholly along z, stops the service.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9 }).build());
		assertTrue(shadowOf(adhan).isStoppedBySelf());
	}
}
