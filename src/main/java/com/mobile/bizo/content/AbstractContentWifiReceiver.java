/*
 * Broadcast receiver that starts a content download only while the active network is a connected
 * Wi-Fi network; subclasses supply the helper that does the download.
 */
package com.mobile.bizo.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Starts the content download when Wi-Fi connects. Subclasses may return null to skip it.
 */
public abstract class AbstractContentWifiReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every broadcast is checked again, so an event for mobile data or a disconnect is
		// ignored.
		if (!isWifiConnected(context)) {
			return;
		}
		ContentHelper helper = getContentHelper(context);
		if (helper != null) {
			helper.startDownload(context);
		}
	}

	private static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// The type is read from the active network, so Wi-Fi that is connected while another
		// network is active does not count.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public abstract ContentHelper getContentHelper(Context context);
}
