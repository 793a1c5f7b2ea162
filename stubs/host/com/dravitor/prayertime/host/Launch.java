/*
 * The start: does the host's part of a launch under Robolectric and no more. It sets the device's
 * media, launches SplashScreenActivity as the launcher does, prints what the splash shows and the
 * times it saved, taps the splash as a user does, waits for the list screen and prints its rows.
 * Run it with: mvn -q test -Dtest=Launch
 */
package com.dravitor.prayertime.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitor.prayertime.PrayerTimeActivity;
import com.dravitor.prayertime.R;
import com.dravitor.prayertime.SplashScreenActivity;
import com.dravitor.prayertime.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	static final String[] PRAYERS = { "Fajr", "Sunrise", "Zuhr", "Asr", "Magrib", "Sunset", "Isha" };

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Splash: " + ((TextView) splash.findViewById(R.id.duaTV)).getText());
		for (String prayer : PRAYERS)
			System.out.println("  saved " + prayer + " " + Utilities.getPrayerTimes(app, prayer));

		splash.findViewById(R.id.RelativeLayout01).performClick();
		Intent next = waitForStart(app);
		System.out.println("Started " + next.getComponent().getShortClassName());

		PrayerTimeActivity list = Robolectric.buildActivity(PrayerTimeActivity.class, next).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.prayerLV);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			android.view.View row = rows.getAdapter().getView(i, null, rows);
			System.out.println("  " + ((TextView) row.findViewById(R.id.prayerTV)).getText() + "\t"
					+ ((TextView) row.findViewById(R.id.prayertimeTV)).getText());
		}
	}

	/** The splash starts the next screen from its own thread after 200 ms. */
	static Intent waitForStart(Application app) throws InterruptedException {
		for (int tries = 0; tries < 100; tries++) {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(50);
		}
		throw new AssertionError("no screen started");
	}
}
