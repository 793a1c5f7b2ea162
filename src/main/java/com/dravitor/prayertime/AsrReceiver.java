/*
 * Handles the Asr broadcast by posting a notification, starting the adhan, saving Asr as the
 * current prayer and then refreshing the widget.
 */
package com.dravitor.prayertime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AsrReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Utilities.show_notification(context,"Asr");
		Utilities.start_azan(context,"Asr");
		Utilities.saveCurrentPrayer(context, "Asr");
		Utilities.updateWidget(context);
	}

}
