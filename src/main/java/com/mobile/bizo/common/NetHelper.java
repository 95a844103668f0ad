/*
 * Network utilities: a connectivity check, opening an address in another app, and a blocking GET
 * that returns the response body as text. Nothing here leaves the calling thread, so
 * connectForAnswer has to be called from a background thread, because Android rejects network
 * access on the main thread.
 */
package com.mobile.bizo.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetHelper {

	/**
	 * Applied to both connect and read, so a stalled server fails after about 10 seconds per
	 * phase.
	 */
	private static final int TIMEOUT_MS = 10000;

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is still connecting, counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Opens the address (a web page or a market:// link) in the app that handles it.
	 */
	public static boolean showPage(Context context, String url) {
		if (url == null) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed because the context may not be an activity, and starting an activity from another
		// context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Log.e("NetHelper", "No activity to show " + url, e);
			return false;
		}
	}

	/**
	 * GETs the address and returns the body of the answer.
	 */
	public static String connectForAnswer(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// Any code other than 200 becomes an IOException that carries the code and the
				// address.
				throw new IOException("HTTP " + code + " for " + url);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder answer = new StringBuilder();
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are rejoined with a single newline; the final line break and any
					// carriage returns are lost.
					if (answer.length() > 0) {
						answer.append('\n');
					}
					answer.append(line);
				}
			} finally {
				reader.close();
			}
			return answer.toString();
		} finally {
			// Disconnect runs even when reading throws.
			connection.disconnect();
		}
	}
}
