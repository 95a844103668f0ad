/*
 * Checks the weekly promotion and the rate notification by running their services, receivers and
 * the main activity directly, then reading Robolectric's notification, alarm and started-intent
 * shadows. The helpers find the alarm whose PendingIntent targets a given service, take started
 * services off the queue until one of a type appears, run PromotionService synchronously, and
 * gather the picture names of the "promotion" category in the extra-content cache. Each test seeds
 * the install time and the promotion state through package info and ContentCounter, then checks
 * the picks, the seven-day rule, the settings switch, notifications and rescheduling after boot.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.memePhoto.TattooMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.server.StubServer;

/** The weekly promotion (service, boot receiver, category, notification) and the rate notification. */
@RunWith(RobolectricTestRunner.class)
public class PromotionAndRateTest {
    /**
     * One day in milliseconds; alarm intervals are compared to it, and promotion ages are built as
     * multiples of it.
     */
    private static final long DAY = AlarmManager.INTERVAL_DAY;
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = StubServer.startAll();
    }

    @After
    public void stop() {
        server.stop();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled alarm that starts the service, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> service) {
        // An alarm without a PendingIntent gets an empty Intent whose component is null, so it
        // never matches; the first alarm whose saved intent targets the class is returned.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? new Intent() : shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return alarm;
            }
        }
        return null;
    }

    private Intent startedService(Class<?> type) {
        Intent intent;
        // Every intent taken off the queue that does not match is lost, so a later lookup cannot
        // find it again.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static void runPromotion(Intent intent) {
        // The service goes through create and then onHandleIntent on the calling thread, so its
        // results are in place when this returns; each call makes a new instance.
        Robolectric.buildService(PromotionService.class, intent).create().get().onHandleIntent(intent);
    }

    private static TattooCategory category(List<TattooCategory> categories, String name) {
        for (TattooCategory category : categories) {
            if (category.getName().equals(name)) {
                return category;
            }
        }
        return null;
    }

    private Set<String> promotionNames() {
        ExtraContentCache cache = ((TattooLibraryApp) app).getExtraContentCache();
        TattooCategory promotion = category(cache.getCategories(), "promotion");
        Set<String> names = new HashSet<String>();
        // With no promotion category the set stays empty, so callers can test emptiness without a
        // null check.
        if (promotion != null) {
            for (ThumbnailLoader loader : promotion.getThumbnailLoaders()) {
                names.add(((AbstractPicture) loader).getName());
            }
        }
        return names;
    }

    @Test
    public void firstStartRunsThePromotionSilentlyWithFourProPicturesUnlocked() throws Exception {
        TattooMainActivity activity = CatalogueTestSupport.launch();
        Intent intent = startedService(PromotionService.class);
        // The launch asks for a silent first run, which is why no notification is expected after
        // it.
        assertTrue(intent.getBooleanExtra("disableNotification", false));
        runPromotion(intent);
        assertTrue(PromotionScheduler.isPromotionActive(app));
        assertEquals(0, notifications().size());

        // Four of the five pro pictures, unlocked in the promotion category only.
        Set<String> names = promotionNames();
        assertEquals(4, names.size());
        Set<String> pro = new HashSet<String>(java.util.Arrays.asList("eagle", "wolf", "skull", "rose", "dragon"));
        assertTrue(pro.containsAll(names));
        // The picked loader comes from the activity's repository; it must be unlocked in the
        // promotion category and locked in every other category that lists the same loader.
        TattooCategory promotion = category(activity.getTattooRepository().getCategories(), "promotion");
        AbstractPicture picked = (AbstractPicture) promotion.getThumbnailLoaders().get(0);
        assertTrue(activity.isPictureUnlocked(picked, promotion));
        for (TattooCategory category : activity.getTattooRepository().getCategories()) {
            if (!category.getName().equals("promotion") && category.getThumbnailLoaders().contains(picked)) {
                assertFalse(activity.isPictureUnlocked(picked, category));
            }
        }
        // The service runs daily from then on.
        assertEquals(DAY, alarmFor(PromotionService.class).interval);
    }

    @Test
    public void promotionKeepsItsPicksForTheWeekThenPicksAgainAndNotifies() throws Exception {
        // Installed long ago, promotion last updated 6 days ago with two picks.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 0;
        // Six days is under the seven-day span, so the stored picks are kept; "gone" is the pick
        // that does not exist.
        ContentCounter.setLastPromotionUpdateTime(app, System.currentTimeMillis() - 6 * DAY);
        ContentCounter.setPromotionTattoos(app, "wolf", "gone");
        ContentCounter.setPromotionTattoosUpdateNeeded(app, false);
        Intent intent = new Intent(app, PromotionService.class);
        runPromotion(intent);
        // Within the week nothing changes: the stored picks that still exist are shown.
        assertEquals(new HashSet<String>(java.util.Arrays.asList("wolf")), promotionNames());
        assertEquals(0, notifications().size());

        // A week on: new picks and the notification, which opens the launcher.
        ContentCounter.setLastPromotionUpdateTime(app, System.currentTimeMillis() - 7 * DAY);
        // Seven days plus the milliseconds since the line above have passed, so the week is over
        // and new picks are made.
        runPromotion(intent);
        ((TattooLibraryApp) app).getExtraContentCache().getCategories();
        assertEquals(4, promotionNames().size());
        // The notification is read by id; its text must be the promotion string.
        assertNotNull(notifications().getNotification(11));
        assertEquals(app.getString(R.string.promotion_notification_text),
                shadowOf(notifications().getNotification(11)).getContentText().toString());

        // Switched off in the settings: a new week, no notification.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The earlier notification was cancelled just above, so a count of 0 measures only this
        // run; commit writes the switch before the service reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.settings_promotion_key), false).commit();
        // Eight days makes a new week due, so only the switch can keep the notification away.
        ContentCounter.setLastPromotionUpdateTime(app, System.currentTimeMillis() - 8 * DAY);
        runPromotion(intent);
        assertEquals(0, notifications().size());
    }

    @Test
    public void noPromotionNotificationInTheFirstWeekAndNoneAfterItEnds() throws Exception {
        // Installed one day ago, inside the first week, so the run below must not notify.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis() - DAY;
        runPromotion(new Intent(app, PromotionService.class));
        assertTrue(PromotionScheduler.isPromotionActive(app));
        assertEquals(0, notifications().size());
        // A promotion updated more than a week ago has ended: no promotion category.
        ContentCounter.setLastPromotionUpdateTime(app, System.currentTimeMillis() - 7 * DAY - 1000);
        // Seven days and one second is past the span, so the promotion counts as ended without
        // running the service again.
        assertFalse(PromotionScheduler.isPromotionActive(app));
        assertTrue(promotionNames().isEmpty());
        // Boot re-schedules the daily check.
        new PromotionBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(DAY, alarmFor(PromotionService.class).interval);
    }

    @Test
    public void anotherStartLeavesTheDailyChecksWhenTheyWereDue() throws Exception {
        CatalogueTestSupport.launch();
        // The trigger times from the first launch are kept to compare after a later one.
        long promotion = alarmFor(PromotionService.class).triggerAtTime;
        long rate = alarmFor(RateNotificationService.class).triggerAtTime;
        // Advancing the clock an hour means a relaunch that rescheduled from the current time
        // would move both trigger times, which the checks below rule out.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        CatalogueTestSupport.launch();
        assertEquals(promotion, alarmFor(PromotionService.class).triggerAtTime);
        assertEquals(rate, alarmFor(RateNotificationService.class).triggerAtTime);
    }

    @Test
    public void rateNotificationComesOnTheThirdDailyCheckOnceAndOpensTheStore() throws Exception {
        CatalogueTestSupport.launch();
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(RateNotificationService.class);
        Intent check = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RateNotificationService.class.getName(), check.getComponent().getClassName());
        // One service instance handles all four checks, so the first two set up the third.
        RateNotificationService service = Robolectric.buildService(RateNotificationService.class, check).create().get();
        service.onHandleIntent(check);
        service.onHandleIntent(check);
        assertEquals(0, notifications().size());
        service.onHandleIntent(check);
        android.app.Notification rate = notifications().getNotification(21);
        assertNotNull(rate);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // After the third check's notification is cleared, a fourth check posts nothing: it comes
        // once only.
        service.onHandleIntent(check);
        assertEquals(0, notifications().size());

        // The tap goes to the click receiver, which opens the store page.
        Intent click = shadowOf(rate.contentIntent).getSavedIntent();
        // The tap is delivered to the click receiver, which is then called directly with the saved
        // intent.
        assertEquals(RateNotificationClickReceiver.class.getName(), click.getComponent().getClassName());
        new RateNotificationClickReceiver().onReceive(app, click);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Consts.getStoreUrl(app), store.getDataString());
        // Boot schedules the next check.
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        // Cancelling with the same PendingIntent removes the alarm, so the boot receiver is seen
        // adding one back.
        assertNull(alarmFor(RateNotificationService.class));
        new RateNotificationBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarmFor(RateNotificationService.class));
    }
}
