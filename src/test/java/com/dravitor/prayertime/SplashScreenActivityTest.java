/*
 * Runs the splash screen in the Asia/Kolkata zone with fixed coordinates and calculation method 3,
 * lets its page compute the day's times, then checks what it saved and scheduled. alarms indexes
 * the scheduled alarms by the receiver class named in each pending intent. today and hhmm convert
 * between HH:MM text and today's time in the default zone, and the widget tests reuse them.
 * Because TimeZone.setDefault changes the whole JVM, the zone saved before each test is put back
 * after it.
 */
package com.dravitor.prayertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
	/** The order in which the page hands the times back. */
	static final String[] PAGE_ORDER = { "Fajr", "Sunrise", "Zuhr", "Asr", "Sunset", "Magrib", "Isha" };
	/** The prayers with a receiver of their own, in the order of RECEIVERS. */
	static final String[] ALARMED = { "Fajr", "Zuhr", "Asr", "Magrib", "Isha" };
	/**
	 * Parallel to ALARMED, so index i gives a prayer's receiver.
	 */
	static final Class<?>[] RECEIVERS = { FajrReceiver.class, ZuhrReceiver.class, AsrReceiver.class,
			MagribReceiver.class, IshaReceiver.class };

	private final Application app = RuntimeEnvironment.getApplication();
	private TimeZone zone;

	@Before
	public void inKochi() {
		// Kept so restoreZone can undo the JVM-wide change.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		Utilities.saveSettings(app, "latitude", "9.96");
		Utilities.saveSettings(app, "longitude", "76.33");
		Utilities.saveSettings(app, "calculation", "3");
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	static SplashScreenActivity startSplash() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Idling lets the page's callback and the saves it triggers complete before the test reads
		// them.
		shadowOf(Looper.getMainLooper()).idle();
		return splash;
	}

	@Test
	public void showsADuaFromTheArray() {
		SplashScreenActivity splash = startSplash();
		String shown = ((TextView) splash.findViewById(R.id.duaTV)).getText().toString();
		assertTrue(shown, Arrays.asList(splash.getResources().getStringArray(R.array.duas)).contains(shown));
	}

	@Test
	public void savesTheSevenTimesAlarmsEachPrayerAndKeepsTheLastPassedAsCurrent() {
		startSplash();
		String current = "";
		for (String prayer : PAGE_ORDER) {
			String time = Utilities.getPrayerTimes(app, prayer);
			assertTrue(prayer + " " + time, time.matches("\\d\\d:\\d\\d"));
			// A time not after now has passed; the last such prayer in page order is the expected
			// current one, or "" if none has passed.
			if (!today(time).after(Calendar.getInstance()))
				current = prayer;
		}
		assertEquals(current, Utilities.getCurrentPrayer(app));
		Map<String, ScheduledAlarm> alarms = alarms();
		for (Class<?> receiver : RECEIVERS)
			assertNotNull(receiver.getSimpleName(), alarms.get(receiver.getName()));
		// The Asr alarm triggers at the saved Asr time, to the minute.
		assertEquals(Utilities.getPrayerTimes(app, "Asr"), hhmm(alarms.get(AsrReceiver.class.getName()).triggerAtTime));
	}

	@Test
	public void theAdjustmentMovesStoredTimesAndAlarmsAlike() {
		startSplash();
		Map<String, String> plain = new HashMap<>();
		for (String prayer : PAGE_ORDER)
			plain.put(prayer, Utilities.getPrayerTimes(app, prayer));
		for (int adjustment : new int[] { -10, 75, -360 }) { // -360 takes Fajr back past midnight
			Utilities.saveSettings(app, "adjustment", "" + adjustment);
			// Starting the splash again recomputes the times with the new adjustment.
			startSplash();
			Map<String, ScheduledAlarm> alarms = alarms();
			for (int i = 0; i < ALARMED.length; i++) {
				String prayer = ALARMED[i];
				// The expected value is the plain time moved on a Calendar, e.g. a plain 05:20
				// with -360 gives 23:20.
				Calendar moved = today(plain.get(prayer));
				moved.add(Calendar.MINUTE, adjustment);
				String expected = hhmm(moved.getTimeInMillis());
				assertEquals(prayer + " " + adjustment, expected, Utilities.getPrayerTimes(app, prayer));
				assertEquals(prayer + " alarm " + adjustment, expected, hhmm(alarms.get(RECEIVERS[i].getName()).triggerAtTime));
			}
		}
	}

	@Test
	public void aTwelveHourZuhrAfterOneIsAlarmedAfterNoon() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
		Utilities.saveSettings(app, "latitude", "40.42");
		Utilities.saveSettings(app, "longitude", "-3.70");
		Utilities.saveSettings(app, "timeformat", "1");
		startSplash();
		String zuhr = Utilities.getPrayerTimes(app, "Zuhr");
		// In 12-hour text, a Zuhr after one o'clock reads 01 or 02, with no AM or PM.
		assertTrue(zuhr, zuhr.matches("0[12]:\\d\\d"));
		// The alarm must still fall in the afternoon, so formatting its trigger time in 12-hour
		// form gives the same text plus " PM".
		assertEquals(zuhr + " PM", new SimpleDateFormat("hh:mm a", Locale.US).format(new Date(alarms().get(ZuhrReceiver.class.getName()).triggerAtTime)));
	}

	static Calendar today(String hhmm) {
		Calendar cal = Calendar.getInstance();
		// The date stays today in the default zone; only the hour, minute and second are set.
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
		cal.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(3)));
		cal.set(Calendar.SECOND, 0);
		return cal;
	}

	static String hhmm(long millis) {
		// Formats in the current default zone, so the result follows any zone a test has set.
		return new SimpleDateFormat("HH:mm").format(new Date(millis));
	}

	Map<String, ScheduledAlarm> alarms() {
		Map<String, ScheduledAlarm> byReceiver = new HashMap<>();
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getScheduledAlarms())
			byReceiver.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm);
		return byReceiver;
	}
}
