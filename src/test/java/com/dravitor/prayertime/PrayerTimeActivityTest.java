/*
 * Checks the main list screen against seven saved times, with Asr stored as the current prayer.
 * Setup saves 10:00 through 16:00 in list order, so each row's time shows its position. start
 * builds the activity through resume. row asks the adapter for a new view at a position, so it
 * reflects the current saved values. The tests cover row colours and fonts, the adhan style dialog
 * and its icon, first-run help, the menu and the "Always" notification.
 */
package com.dravitor.prayertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitor.prayertime.settings.PrayerSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrayerTimeActivityTest {
	/**
	 * The list's row order, with Sunset after Magrib, unlike the page order in the splash tests.
	 */
	static final String[] ROWS = { "Fajr", "Sunrise", "Zuhr", "Asr", "Magrib", "Sunset", "Isha" };

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void savedTimes() {
		for (int i = 0; i < ROWS.length; i++)
			Utilities.savePrayerTimes(app, ROWS[i], "1" + i + ":00");
		Utilities.saveCurrentPrayer(app, "Asr");
	}

	static PrayerTimeActivity start() {
		return Robolectric.buildActivity(PrayerTimeActivity.class).setup().get();
	}

	static View row(PrayerTimeActivity list, int position) {
		ListView rows = (ListView) list.findViewById(R.id.prayerLV);
		// A null convertView makes the adapter build a new row from the current saved values.
		return rows.getAdapter().getView(position, null, rows);
	}

	static TextView text(View row, int id) {
		return (TextView) row.findViewById(id);
	}

	@Test
	public void showsTheSevenRowsWithTheCurrentGreenAndTheSunGrey() {
		PrayerTimeActivity list = start();
		for (int i = 0; i < ROWS.length; i++) {
			View row = row(list, i);
			assertEquals(ROWS[i], text(row, R.id.prayerTV).getText().toString());
			assertEquals("1" + i + ":00", text(row, R.id.prayertimeTV).getText().toString());
			int colour = text(row, R.id.prayertimeTV).getCurrentTextColor();
			if (ROWS[i].equals("Asr")) {
				assertEquals(Color.GREEN, colour);
				assertEquals(Typeface.DEFAULT_BOLD, text(row, R.id.prayerTV).getTypeface());
			} else
				assertEquals(ROWS[i], ROWS[i].startsWith("Sun") ? Color.GRAY : Color.WHITE, colour);
		}
	}

	@Test
	public void aTapOnAPrayerChoosesItsAdhanStyleAndASunRowOffersNothing() {
		PrayerTimeActivity list = start();
		ListView rows = (ListView) list.findViewById(R.id.prayerLV);
		// The help dialog shown at start is the latest dialog; tapping Sunrise at position 1 must
		// leave it the latest.
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(rows).performItemClick(1);
		assertSame(help, ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(rows).performItemClick(3);
		AlertDialog styles = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Adhan Style - Asr", shadowOf(styles).getTitle().toString());
		// Item 2 of the style list is beep, as the saved value shows.
		shadowOf(styles).clickOnItem(2);
		assertEquals("beep", Utilities.getSettings(app, "adhanAsr"));
		ImageView icon = (ImageView) row(list, 3).findViewById(R.id.adhanIV);
		// A newly built Asr row shows the beep drawable behind its icon.
		assertEquals(R.drawable.beep, shadowOf(icon.getBackground()).getCreatedFromResId());
	}

	@Test
	public void helpShowsOncePerVersion() {
		start();
		// The first start shows exactly one dialog, the help with its web view.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertNotNull(ShadowDialog.getShownDialogs().get(0).findViewById(R.id.webView));
		start();
		// A second start adds no dialog, because help has already been shown for this version.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void menuOpensSettingsShowsHelpAndExits() {
		PrayerTimeActivity list = start();
		// Clearing the shown dialogs makes the about dialog the latest one.
		ShadowDialog.reset();
		shadowOf(list).clickMenuItem(PrayerTimeActivity.SETTINGS_OPTION);
		assertEquals(PrayerSettings.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list).clickMenuItem(PrayerTimeActivity.ABOUT_OPTION);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.webView));
		shadowOf(list).clickMenuItem(PrayerTimeActivity.EXIT_OPTION);
		assertTrue(list.isFinishing());
	}

	@Test
	public void alwaysPostsTheCurrentPrayersNotification() {
		// With "Always" set, starting the screen posts the current prayer's notification.
		Utilities.saveSettings(app, "notifications", "Always");
		start();
		Notification posted = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
				.getNotification(Utilities.YOURAPP_NOTIFICATION_ID);
		assertEquals("Prayer Time - Asr", shadowOf(posted).getContentTitle().toString());
	}
}
