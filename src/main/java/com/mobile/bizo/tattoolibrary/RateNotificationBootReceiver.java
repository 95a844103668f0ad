/*
 * On any broadcast it receives, hands off to the scheduler to plan the next rate notification.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RateNotificationBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		RateNotificationScheduler.scheduleNext(context);
	}
}
