/*
 * Handles a promotion check, acting only once PROMOTION_PERIOD has passed since the last recorded
 * update. When it acts, it flags promotion content for update and records the time before checking
 * whether a promotion is active, so inactive periods still advance the timestamp. For an active
 * promotion it starts loading extra content. It posts a notification only when the scheduler
 * allows one, the intent does not disable it and the user setting is on.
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

public class PromotionService extends IntentService {
	public PromotionService() {
		super("PromotionService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final Context context = getApplicationContext();
		final long lastUpdateTime = ContentCounter.getLastPromotionUpdateTime(context);
		if ((System.currentTimeMillis() - lastUpdateTime) >= PromotionScheduler.PROMOTION_PERIOD) {
			ContentCounter.setPromotionTattoosUpdateNeeded(context, true);
			PromotionScheduler.markUpdated(context);

			if (PromotionScheduler.isPromotionActive(context)) {
				((TattooLibraryApp) getApplication()).getExtraContentCache().startLoading();
				
				// Create notification (if enabled)
				boolean disableNotification = intent.getBooleanExtra("disableNotification", false);
				boolean promotionEnabled = SettingsFragment.isPromotionEnabled(context);
				if (PromotionScheduler.shouldNotify(context) && !disableNotification && promotionEnabled) {
					Context appContext = context.getApplicationContext();
					// Tapping the notification opens the main activity as a launcher start;
					// FLAG_UPDATE_CURRENT reuses one pending intent across posts.
					Intent mainActivityIntent = ((TattooLibraryApp) appContext).createMainActivityIntent();
					mainActivityIntent.setAction(Intent.ACTION_MAIN);
					mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					// Before API 21 the app icon serves as the small icon; later versions use the
					// silhouette icon plus the app icon as the large image.
					boolean useIconInNotification = Build.VERSION.SDK_INT < 21;
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
							.setSmallIcon(useIconInNotification ? R.drawable.icon : R.drawable.notification_silhouette_icon)
							.setContentTitle(context.getString(R.string.app_name))
							.setContentText(context.getString(R.string.promotion_notification_text)).setContentIntent(pendingIntent)
							.setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND);
					if (!useIconInNotification) {
						builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
					}
					NotificationManager notificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					// The fixed id means a later promotion notification replaces an earlier one.
					notificationManager.notify(11, builder.build());
				}
			}
		}
	}

}
