/*
 * Handles the Fajr broadcast like the other receivers, and the Fajr it saves as current is the
 * value PrayerTimeAzan checks to pick its Fajr recording.
 */
package com.dravitor.prayertime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FajrReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Utilities.show_notification(context,"Fajr");
		Utilities.start_azan(context,"Fajr");
		Utilities.saveCurrentPrayer(context, "Fajr");
		Utilities.updateWidget(context);
	}

}
