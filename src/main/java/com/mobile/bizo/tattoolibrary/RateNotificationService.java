/*
 * Runs one rate-notification check, then always schedules the next check, whether or not anything
 * was shown. A due notification is marked shown before the user setting is read, so a disabled
 * setting still uses up that turn. Tapping the posted notification sends a broadcast to
 * RateNotificationClickReceiver instead of opening an activity.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.mobile.bizo.memePhoto.R;

public class RateNotificationService extends IntentService {

	public RateNotificationService() {
		super("RateNotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context ctx = getApplicationContext();
		RateNotificationScheduler.countCheck(ctx);
		if (RateNotificationScheduler.isDue(ctx)) {
			RateNotificationScheduler.markShown(ctx);
			// Check if rate option is enabled by user
			boolean rate = SettingsFragment.isRateEnabled(ctx);
			// Create notification
			if (rate) {
				Intent rateClickIntent = new Intent(ctx, RateNotificationClickReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, rateClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// Before API 21 the app icon serves as the small icon; later versions use the
				// silhouette icon and add the app icon as the large image.
				boolean useIconInNotification = Build.VERSION.SDK_INT < 21;
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx)
						.setSmallIcon(useIconInNotification ? R.drawable.icon : R.drawable.notification_silhouette_icon)
						.setContentTitle(ctx.getString(R.string.app_name)).setContentText(ctx.getString(R.string.rate_message))
						.setContentIntent(pendingIntent).setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND);
				if (!useIconInNotification) {
					notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon));
				}
				NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				// The fixed id means a newer rate notification replaces one still showing.
				notificationManager.notify(21, notificationBuilder.build());
			}
		}

		RateNotificationScheduler.scheduleNext(ctx);
	}
}
