/*
 * Receives the broadcast from the rate notification and opens the store URL from Consts in
 * whatever app handles it.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Tap on the rate notification: opens the app's store page.
 */
public class RateNotificationClickReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.getStoreUrl(context)));
		// NEW_TASK is needed because a receiver's context is not an activity.
		storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(storeIntent);
		} catch (ActivityNotFoundException e) {
			// When no app can open the URL, the tap is only logged.
			Log.e("RateNotificationClick", "No app can open the store page", e);
		}
	}
}
