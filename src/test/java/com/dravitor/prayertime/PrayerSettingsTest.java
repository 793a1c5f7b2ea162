/*
 * Drives the settings activity through its preference listeners instead of real dialogs, then
 * checks what each choice saves, how it labels itself and what it hands on. choose calls the
 * change listener and stores the value only when the listener accepts it, as the framework's list
 * dialog would. click calls the click listener directly. The location tests seed a last known GPS
 * fix and a geocoder address, and the mail tests read the intent wrapped inside the started
 * chooser. The volume test uses the same one-second fake player set-up as the alarm tests.
 */
package com.dravitor.prayertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;

import com.dravitor.prayertime.host.HostGeocoder;
import com.dravitor.prayertime.settings.PrayerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PrayerSettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup() takes the activity through create, start and resume, so its preferences exist and
	 * their listeners are set.
	 */
	static PrayerSettings open() {
		return Robolectric.buildActivity(PrayerSettings.class).setup().get();
	}

	/** What the list dialog does with a choice. */
	static void choose(PrayerSettings settings, String key, String value) {
		Preference pref = settings.findPreference(key);
		// A false return means the choice is refused and the stored value stays. Only list and
		// text preferences are handled; any other kind fails the cast.
		if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value)) {
			if (pref instanceof ListPreference)
				((ListPreference) pref).setValue(value);
			else
				((EditTextPreference) pref).setText(value);
		}
	}

	static void click(PrayerSettings settings, String key) {
		Preference pref = settings.findPreference(key);
		// The listener's boolean result is ignored.
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
	}

	@Test
	public void choicesShowTheirLabelsAndReachTheNextSplash() {
		PrayerSettings settings = open();
		choose(settings, "timeformat", "1");
		// The summary asserted below shows that "5" stands for the Egyptian General Authority of
		// Survey.
		choose(settings, "calculation", "5");
		choose(settings, "asrmethod", "1");
		choose(settings, "adjustment", "-10");
		assertEquals("12-hour", settings.findPreference("timeformat").getSummary());
		assertEquals("Egyptian General Authority of Survey", settings.findPreference("calculation").getSummary());
		assertEquals("Hanafi", settings.findPreference("asrmethod").getSummary());
		assertEquals("-10 minutes", settings.findPreference("adjustment").getSummary());
		// The adjustment is stored as text and read back as the int -10.
		assertEquals(-10, Utilities.getAdjustment(app));

		// A fresh splash builds its page from the saved choices, so the page has to call each
		// setter with the value chosen above.
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		String page = shadowOf((WebView) splash.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("setCalcMethod(5)") && page.contains("setAsrMethod(1)") && page.contains("setTimeFormat(1)"));
	}

	@Test
	public void notificationsAlwaysPostsAndNeverDismisses() {
		PrayerSettings settings = open();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		choose(settings, "notifications", "Always");
		// Choosing "Always" posts one notification at once, and "Never" removes it.
		assertEquals(1, shadowOf(notifications).size());
		choose(settings, "notifications", "Never");
		assertEquals(0, shadowOf(notifications).size());
		assertEquals("Never", settings.findPreference("notifications").getSummary());
	}

	/**
	 * Seeds the GPS provider's last known location, which automatic mode reads.
	 */
	void lastFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	@Test
	public void automaticLocationSavesTheLastFixWithItsAddressAndReportsIt() {
		lastFix(21.4225, 39.8262);
		Address address = new Address(Locale.US);
		address.setLocality("Makkah");
		address.setCountryName("Saudi Arabia");
		address.setLatitude(21.42);
		address.setLongitude(39.83);
		HostGeocoder.add(address);

		PrayerSettings settings = open();
		choose(settings, "location", "Automatic");
		// The fix's coordinates are saved, not the geocoded address's 21.42 and 39.83.
		assertEquals("21.4225", Utilities.getSettings(app, "latitude"));
		assertEquals("39.8262", Utilities.getSettings(app, "longitude"));
		assertTrue(settings.findPreference("location").getSummary().toString().contains("Makkah"));

		click(settings, "email");
		// The mail intent sits inside a chooser, so the real intent is its EXTRA_INTENT.
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Feedback Prayer Time App v" + PrayerTimeActivity.VERSION, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		click(settings, "issue");
		mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Report Issue Prayer Time App v" + PrayerTimeActivity.VERSION, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String details = mail.getStringExtra(Intent.EXTRA_TEXT);
		// These strings must match the report's exact spacing, which has no space after "=" for
		// longitude and address.
		assertTrue(details, details.contains("TIME ZONE = " + Utilities.getTimeZone(app)) && details.contains("LATITUDE = 21.4225")
				&& details.contains("LONGITUDE =39.8262") && details.contains("ADDRESS =Makkah Saudi Arabia"));
	}

	@Test
	public void manualLocationSavesNumbersAndRefusesText() {
		PrayerSettings settings = open();
		// A numeric pair is saved and confirmed with a toast.
		enterLocation(settings, "21.5", "39.2");
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
		// A latitude given as text is refused, and the earlier 21.5 stays saved.
		enterLocation(settings, "abc", "39.2");
		assertEquals("Invalid location!", ShadowToast.getTextOfLatestToast());
		assertEquals("21.5", Utilities.getSettings(app, "latitude"));
		// With no fix yet, choosing Automatic leaves the manual latitude in place.
		choose(settings, "location", "Automatic"); // with no fix yet
		assertEquals("21.5", Utilities.getSettings(app, "latitude"));
		lastFix(21.4225, 39.8262);
		// A report sent after a fix appears still leaves the saved latitude unchanged.
		click(settings, "issue");
		assertEquals("21.5", Utilities.getSettings(app, "latitude"));
		// Reopening with these settings must complete without throwing.
		open();
	}

	@Test
	public void aSavedLocationThatIsNotANumberAsksForOne() {
		Utilities.saveSettings(app, "latitude", "abc");
		// A saved latitude that does not parse as a number makes the summary fall back to a
		// prompt.
		assertEquals("Select location", open().findPreference("location").getSummary());
	}

	/**
	 * Picks Manual, fills the dialog's two fields and presses its positive button. Idling
	 * afterwards lets posted work and the toast run.
	 */
	static void enterLocation(PrayerSettings settings, String latitude, String longitude) {
		choose(settings, "location", "Manual");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.latET)).setText(latitude);
		((EditText) dialog.findViewById(R.id.longET)).setText(longitude);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void volumeIsSavedPlayedAtAndRestoredOnBack() {
		// The one-element array lets the lambda hand the created player back to the test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer[] played = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = player);
		AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
		// The starting volume of 3 shows whether back restores it.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		PrayerSettings settings = open();

		click(settings, "adhanVolume");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.volumeSB)).setProgress(60);
		assertEquals(60, Utilities.getAdhanVolume_int(app));
		// The preview plays azan1 at 60 percent of the stream maximum, the same formula the adhan
		// service uses.
		dialog.findViewById(R.id.playB).performClick();
		assertEquals(R.raw.azan1, shadowOf(played[0]).getSourceResId());
		assertTrue(played[0].isPlaying());
		assertEquals((int) (0.6 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Back puts the volume back to 3 and starts the splash screen.
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(SplashScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
