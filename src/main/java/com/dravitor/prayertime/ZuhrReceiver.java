/*
 * Handles the Zuhr alarm set by setAlarm: it notifies, may start the azan, then saves Zuhr as
 * current before the widget redraw reads it.
 */
package com.dravitor.prayertime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ZuhrReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		Utilities.show_notification(context, "Zuhr");
		Utilities.start_azan(context, "Zuhr");
		Utilities.saveCurrentPrayer(context, "Zuhr");
		Utilities.updateWidget(context);
	}
}
