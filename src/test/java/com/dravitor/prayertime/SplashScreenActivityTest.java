package com.dravitor.prayertime;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	@Test
	public void showsADuaFromTheArray() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		String shown = ((TextView) splash.findViewById(R.id.duaTV)).getText().toString();
		assertTrue(shown, Arrays.asList(splash.getResources().getStringArray(R.array.duas)).contains(shown));
	}
}
