/*
 * Places the home screen widget through Robolectric's fake widget host and reads its views. place
 * creates a widget, idles the main looper so its update work runs, and returns the inflated view.
 * The tests check that the widget shows the times the splash saved, that the update button applies
 * an adjustment crossing an hour or midnight, that both launch buttons open the splash, and how a
 * delete broadcast reaches onDeleted.
 */
package com.dravitor.prayertime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PrayerTimeWidgetTest {
	/**
	 * Reuses the list order so TIMES[i] is the view for PRAYERS[i].
	 */
	static final String[] PRAYERS = PrayerTimeActivityTest.ROWS;
	static final int[] TIMES = { R.id.fajrprayerTimeTV, R.id.sunriseprayerTimeTV, R.id.zuhrprayerTimeTV, R.id.asrprayerTimeTV,
			R.id.magribprayerTimeTV, R.id.sunsetprayerTimeTV, R.id.ishaprayerTimeTV };

	private final Application app = RuntimeEnvironment.getApplication();

	/** The widget as a launcher places it. */
	View place() {
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
		int id = host.createWidget(PrayerTimeWidget.class, R.layout.widget);
		idle();
		return host.getViewFor(id);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void placedWidgetShowsTheSplashsTimesWithTheCurrentGreen() {
		SplashScreenActivityTest.startSplash();
		String[] splash = new String[PRAYERS.length];
		for (int i = 0; i < PRAYERS.length; i++)
			splash[i] = Utilities.getPrayerTimes(app, PRAYERS[i]);
		// Set after the splash, replacing whatever it chose, so Asr is the row expected in green.
		Utilities.saveCurrentPrayer(app, "Asr");
		View widget = place();
		for (int i = 0; i < PRAYERS.length; i++)
			assertEquals(PRAYERS[i], splash[i], text(widget, TIMES[i]));
		assertEquals(Color.GREEN, ((TextView) widget.findViewById(R.id.asrprayerTimeTV)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) widget.findViewById(R.id.ishaprayerTimeTV)).getCurrentTextColor());
		assertTrue(text(widget, R.id.updateB).startsWith("updated @ "));
	}

	@Test
	public void updateRecomputesWithANegativeAdjustment() {
		View widget = place();
		String asr = text(widget, R.id.asrprayerTimeTV), fajr = text(widget, R.id.fajrprayerTimeTV);
		// The first value takes Asr one minute back past its hour: 15:42 is 942 minutes, 942 % 60
		// = 42, and -43 gives 14:59. The second takes Fajr one minute before midnight: 05:10 is
		// 310, and -311 gives 23:59.
		for (int adjustment : new int[] { -1 - minutes(asr) % 60, -1 - minutes(fajr) }) { // back past the hour, past midnight
			Utilities.saveSettings(app, "adjustment", "" + adjustment);
			// The update button recomputes the times with the saved adjustment; idle lets that
			// work finish.
			widget.findViewById(R.id.updateB).performClick();
			idle();
			assertEquals(moved(asr, adjustment), text(widget, R.id.asrprayerTimeTV));
			assertEquals(moved(fajr, adjustment), text(widget, R.id.fajrprayerTimeTV));
		}
	}

	static int minutes(String hhmm) {
		// Expects zero-padded "HH:MM" with exactly two hour digits.
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
	}

	/**
	 * Moves the time on a Calendar so hour and day rollovers wrap the same way, then formats it
	 * back to HH:mm.
	 */
	static String moved(String hhmm, int adjustment) {
		Calendar moved = SplashScreenActivityTest.today(hhmm);
		moved.add(Calendar.MINUTE, adjustment);
		return SplashScreenActivityTest.hhmm(moved.getTimeInMillis());
	}

	@Test
	public void iconAndOpenButtonStartTheApp() {
		View widget = place();
		// Both the icon and the open button must launch the splash screen.
		for (int button : new int[] { R.id.iconIV, R.id.openappB }) {
			widget.findViewById(button).performClick();
			idle();
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(SplashScreenActivity.class.getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void aDeleteWithAWidgetIdReachesOnDeleted() {
		int[][] deleted = new int[1][];
		// The anonymous subclass records the ids passed to onDeleted.
		PrayerTimeWidget widget = new PrayerTimeWidget() {
			@Override
			public void onDeleted(Context context, int[] ids) {
				deleted[0] = ids;
			}
		};
		Intent delete = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
		delete.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// With an invalid widget id, onDeleted is never called.
		widget.onReceive(app, delete);
		assertNull(deleted[0]);
		delete.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		// A valid id arrives as a one-element array.
		widget.onReceive(app, delete);
		assertArrayEquals(new int[] { 7 }, deleted[0]);
	}
}
