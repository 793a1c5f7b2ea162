/*
 * Runs the app's bundled prayer-time script under the Rhino JavaScript engine and checks the times
 * it returns for one fixed place and day. The london helper evaluates the script into a fresh
 * scope and sets the calculation method, Asr method and time format through the script's setters.
 * It then splits the space-joined result into its seven strings. One test compares sunrise, noon
 * and sunset against known figures to within two minutes. The other checks that changing a
 * twilight angle or the Asr factor moves only the matching times, and in the expected direction.
 */
package com.dravitor.prayertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import java.nio.file.Files;
import java.nio.file.Paths;

/** prayTime.js, the page's script, run as the WebView runs it. */
public class PrayTimeScriptTest {

	/** London on 20 March 2024 (GMT): 0 calculation method, 1 Asr method. */
	static String[] london(int method, int asr, int format) throws Exception {
		Context cx = Context.enter();
		try {
			// Level -1 makes Rhino interpret the script instead of compiling it to Java bytecode.
			cx.setOptimizationLevel(-1);
			Scriptable scope = cx.initStandardObjects();
			cx.evaluateString(scope, new String(Files.readAllBytes(Paths.get("src/main/assets/web/prayTime.js")), "UTF-8"), "prayTime.js", 1, null);
			// JavaScript Date months count from zero, so 2 here is March.
			Object times = cx.evaluateString(scope, "prayTime.setCalcMethod(" + method + "); prayTime.setAsrMethod(" + asr
					+ "); prayTime.setTimeFormat(" + format + ");"
					+ "prayTime.getPrayerTimes(new Date(2024, 2, 20), 51.5074, -0.1278, 0).join(' ')", "page", 1, null);
			// The script's order puts Sunset at index 4 and Maghrib at 5, the same order as
			// PAGE_ORDER in the splash tests.
			return Context.toString(times).split(" ");
		} finally {
			Context.exit();
		}
	}

	/**
	 * Turns "HH:MM" into minutes since midnight, e.g. "06:02" gives 6*60+2 = 362, so the delta of
	 * 2 in the asserts means two minutes.
	 */
	static int minutes(String hhmm) {
		String[] parts = hhmm.split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	@Test
	public void sunriseNoonAndSunsetMatchThePublishedFigures() throws Exception {
		String[] times = london(3, 0, 0);
		assertEquals(7, times.length);
		assertEquals(minutes("06:02"), minutes(times[1]), 2);
		assertEquals(minutes("12:08"), minutes(times[2]), 2);
		assertEquals(minutes("18:14"), minutes(times[4]), 2);
		assertEquals("Maghrib is at sunset", times[4], times[5]);
		// The expected 12-hour text is the hour minus 12 with the minutes kept, e.g. "18:14" gives
		// 6 + ":14" = "6:14", with no leading zero and no suffix.
		assertEquals("12-hour text has no am/pm", Integer.parseInt(times[4].substring(0, 2)) - 12 + times[4].substring(2), london(3, 0, 1)[4]);
	}

	@Test
	public void twilightAnglesAndTheAsrFactorMoveTheirTimes() throws Exception {
		String[] mwl = london(3, 0, 0), isna = london(2, 0, 0), egypt = london(5, 0, 0), makkah = london(4, 0, 0);
		String[] jafari = london(0, 0, 0), hanafi = london(3, 1, 0);
		assertTrue("Fajr at 18 degrees comes before Fajr at 15", minutes(mwl[0]) < minutes(isna[0]));
		assertTrue("and after Fajr at 19.5", minutes(egypt[0]) < minutes(mwl[0]));
		assertTrue("Isha at 17 degrees comes after Isha at 15", minutes(mwl[6]) > minutes(isna[6]));
		assertEquals("Makkah's Isha is 90 minutes after Maghrib", minutes(makkah[5]) + 90, minutes(makkah[6]));
		assertTrue("Jafari's Maghrib waits past sunset", minutes(jafari[5]) > minutes(jafari[4]));
		// Asr method 1 has to push Asr more than 30 minutes past the standard Asr.
		assertTrue("a shadow twice as long comes later", minutes(hanafi[3]) - minutes(mwl[3]) > 30);
		// Sunrise must match, so the Asr method changes Asr alone.
		assertEquals(mwl[1], hanafi[1]);
	}
}
