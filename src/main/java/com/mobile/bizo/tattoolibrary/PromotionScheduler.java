/*
 * Keeps promotion timing in one place: the weekly period, the last update time held by
 * ContentCounter, and the daily alarm that starts PromotionService. start arms the alarm. When no
 * update was ever recorded (time 0), start also runs the service at once. markUpdated stores the
 * current time, and isPromotionActive measures from that time.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Schedules PromotionService, which picks new promotion tattoos once a week, and tells whether a
 * promotion is running.
 */
public final class PromotionScheduler {
	/**
	 * The final L makes the last multiplication long; the value is 604,800,000 ms.
	 */
	static final long PROMOTION_PERIOD = 7 * 24 * 60 * 60 * 1000L;

	private PromotionScheduler() {
	}

	/**
	 * Called at the start of the app: schedules the daily check and, on the first start, runs it
	 * at once.
	 */
	public static void start(Activity activity, boolean disableNotification) {
		// The application context is used, so the intents made here do not hold the activity.
		Context context = activity.getApplicationContext();
		schedule(context);
		if (ContentCounter.getLastPromotionUpdateTime(context) == 0) {
			Intent intent = new Intent(context, PromotionService.class);
			intent.putExtra("disableNotification", disableNotification);
			context.startService(intent);
		}
	}

	/**
	 * A promotion runs for a week after the last update.
	 */
	public static boolean isPromotionActive(Context context) {
		long last = ContentCounter.getLastPromotionUpdateTime(context);
		// last > 0 rules out the case where no update was ever made. An update 3 days ago is
		// active, but one exactly 7 days ago is not, because the comparison is strict.
		return last > 0 && System.currentTimeMillis() - last < PROMOTION_PERIOD;
	}

	/**
	 * No promotion notification in the first week after installation.
	 */
	public static boolean shouldNotify(Context context) {
		try {
			long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
			return System.currentTimeMillis() - installed >= PROMOTION_PERIOD;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void markUpdated(Context context) {
		ContentCounter.setLastPromotionUpdateTime(context, System.currentTimeMillis());
	}

	/**
	 * Runs PromotionService once a day; the service itself keeps to the weekly period.
	 */
	public static void schedule(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// With FLAG_NO_CREATE the call returns null unless a matching PendingIntent already
		// exists. An alarm that is already set is therefore kept, and its next run is not pushed
		// back a day.
		if (PendingIntent.getService(context, 0, new Intent(context, PromotionService.class),
				PendingIntent.FLAG_NO_CREATE) != null) {
			return;
		}
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, PromotionService.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC does not wake the device. The first run comes one day from now and later runs
		// roughly daily, since setInexactRepeating lets the system batch alarms.
		alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
				AlarmManager.INTERVAL_DAY, pendingIntent);
	}
}
