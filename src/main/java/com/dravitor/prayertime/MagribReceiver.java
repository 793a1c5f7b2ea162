/*
 * Handles the Magrib broadcast by posting a notification, starting the adhan, saving Magrib as the
 * current prayer and then refreshing the widget.
 */
package com.dravitor.prayertime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MagribReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Utilities.show_notification(context,"Magrib");
		Utilities.start_azan(context,"Magrib");
		Utilities.saveCurrentPrayer(context, "Magrib");
		Utilities.updateWidget(context);
	}

}
