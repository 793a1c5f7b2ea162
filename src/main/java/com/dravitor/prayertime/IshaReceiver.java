/*
 * Handles the Isha broadcast by posting a notification, starting the adhan, saving Isha as the
 * current prayer and then refreshing the widget.
 */
package com.dravitor.prayertime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IshaReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Utilities.show_notification(context,"Isha");
		Utilities.start_azan(context,"Isha");
		Utilities.saveCurrentPrayer(context, "Isha");
		Utilities.updateWidget(context);
	}

}
