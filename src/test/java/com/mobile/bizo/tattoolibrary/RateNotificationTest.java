/*
 * Runs RateNotificationService through its full lifecycle once per simulated day and checks that
 * the notification comes only on the third check, is not posted again after being cleared, and
 * that its tap, a broadcast to the click receiver, opens the app's store page. A second test turns
 * the setting off first and expects nothing after three checks.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.mobile.bizo.memePhoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

/** The daily rate check: the notification comes once, on the third check, unless turned off. */
@RunWith(RobolectricTestRunner.class)
public class RateNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Each check builds, runs and destroys a new service instance, so the number of checks must be
     * kept outside the instance for the third one to differ.
     */
    private void dailyCheck() {
        Robolectric.buildIntentService(RateNotificationService.class, new Intent(app, RateNotificationService.class))
                .create().handleIntent().destroy();
    }

    @Test
    public void notifiesOnceOnTheThirdDayAndTheTapOpensTheStorePage() {
        dailyCheck();
        dailyCheck();
        assertNull(shadowOf(notifications).getNotification(21));
        // After two checks the next check is already scheduled as an alarm.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        dailyCheck();
        Notification notification = shadowOf(notifications).getNotification(21);
        assertNotNull(notification);
        assertEquals(app.getString(R.string.rate_message), shadowOf(notification).getContentText().toString());

        notifications.cancelAll();
        // The notification was cancelled just above, so a null here shows the fourth check did not
        // post it again.
        dailyCheck();
        assertNull(shadowOf(notifications).getNotification(21));

        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        // The tap sends a broadcast, not an activity intent, so the receiver is called directly
        // with the saved intent.
        assertTrue(tap.isBroadcastIntent());
        new RateNotificationClickReceiver().onReceive(app, tap.getSavedIntent());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store address is built from the package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void turnedOffInTheSettingsNoNotification() {
        // commit writes the switch synchronously, so even the first check reads it as off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.settings_rate_key), false).commit();
        dailyCheck();
        dailyCheck();
        dailyCheck();
        assertNull(shadowOf(notifications).getNotification(21));
    }
}
