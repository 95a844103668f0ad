package com.mobile.bizo.tattoolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-schedules the promotion updates on device boot.
 */
public class PromotionBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		PromotionScheduler.schedule(context);
	}
}
