/*
 * Stores a start counter and the last start time in the startupPreferences file.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the starts of the main screen and remembers the last one.
 */
public class StartupManager {
	private static final String PREFS = "startupPreferences";

	private SharedPreferences getPrefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * @param fresh true when the activity was created by a start of the app
	 */
	public void onActivityCreated(Activity activity, boolean fresh) {
		SharedPreferences prefs = getPrefs(activity);
		SharedPreferences.Editor editor = prefs.edit();
		// When fresh is false, only lastStart is updated.
		if (fresh) {
			editor.putInt("starts", prefs.getInt("starts", 0) + 1);
		}
		// Both changes are written in one synchronous commit.
		editor.putLong("lastStart", System.currentTimeMillis()).commit();
	}

	public int getStartCount(Context context) {
		return getPrefs(context).getInt("starts", 0);
	}
}
