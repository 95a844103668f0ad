/*
 * Keeps its state in the private rateNotification preferences: the first start time, a count of
 * checks and a shown flag. onAppStarted records the first start and arms a one-shot alarm if none
 * is pending. scheduleNext sets the next alarm one day ahead, and countCheck adds one per check.
 * isDue turns true once three checks are counted, as long as markShown has not been called.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Schedules RateNotificationService once a day and decides when the one rate notification is due:
 * on the third daily check after the first start.
 */
public final class RateNotificationScheduler {
	static final int CHECKS_BEFORE_NOTIFICATION = 3;
	private static final String PREFS = "rateNotification";

	private RateNotificationScheduler() {
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void onAppStarted(Activity activity) {
		SharedPreferences prefs = getPrefs(activity);
		if (prefs.getLong("firstStart", 0) == 0) {
			prefs.edit().putLong("firstStart", System.currentTimeMillis()).commit();
		}
		Context context = activity.getApplicationContext();
		// The alarm is armed only when none is pending, so restarting the app does not move the
		// next check later.
		if (PendingIntent.getService(context, 0, new Intent(context, RateNotificationService.class),
				PendingIntent.FLAG_NO_CREATE) == null) {
			scheduleNext(context);
		}
	}

	public static void scheduleNext(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, RateNotificationService.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		// set is one-shot, so the daily chain continues only if scheduleNext is called again for
		// every run.
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, pendingIntent);
	}

	public static void countCheck(Context context) {
		SharedPreferences prefs = getPrefs(context);
		// A missing count reads as 0, so the first call stores 1.
		prefs.edit().putInt("checks", prefs.getInt("checks", 0) + 1).commit();
	}

	public static boolean isDue(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return !prefs.getBoolean("shown", false) && prefs.getInt("checks", 0) >= CHECKS_BEFORE_NOTIFICATION;
	}

	public static void markShown(Context context) {
		getPrefs(context).edit().putBoolean("shown", true).commit();
	}
}
