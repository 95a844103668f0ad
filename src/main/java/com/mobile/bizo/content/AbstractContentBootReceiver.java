/*
 * On any received broadcast, asks the subclass for a ContentHelper and, if one is returned, starts
 * its background download; a null helper makes the receive a no-op.
 */
package com.mobile.bizo.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class AbstractContentBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		ContentHelper helper = getContentHelper(context);
		if (helper != null) {
			helper.startDownload(context);
		}
	}

	public abstract ContentHelper getContentHelper(Context context);
}
