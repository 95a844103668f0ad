/*
 * Tests the extra-tattoo download without an activity at first. Receivers get broadcasts directly
 * on the application, and the service intent they start is captured. That service is run through
 * ContentDownloadingServiceRunner. Results are read from ContentCounter, the notification manager,
 * the alarm manager and the app's tattoo config. The boot test then launches the activity to see
 * the "downloaded" dialog and the new picture in the chooser. The Wi-Fi test covers the network
 * type, the download and notification settings, and the one-day gate between fetches.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.mobile.bizo.common.FoundationTestSupport;
import com.mobile.bizo.content.ContentDownloadingServiceRunner;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.memePhoto.TattooMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

/** Extra tattoos from the stand-in config server: started by the boot and Wi-Fi receivers when due. */
@RunWith(RobolectricTestRunner.class)
public class ExtraTattoosDownloadTest {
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

    private Intent receive(android.content.BroadcastReceiver receiver, String action) {
        // Clearing first makes getNextStartedService return only the service this broadcast
        // started, or null if it started none.
        shadowOf(app).clearStartedServices();
        receiver.onReceive(app, new Intent(action));
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the service; when it starts a download, waits until it has scheduled the next one. */
    private void runDownload(Intent service) throws Exception {
        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Every scheduled alarm is cancelled first, so the wait below can only end on an alarm the
        // download itself schedules.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        ContentDownloadingServiceRunner.run(app, service);
        // The wait runs only while a download is in progress; otherwise no new alarm is expected.
        if (((TattooLibraryApp) app).getTattooConfig().isDownloadInProgress()) {
            FoundationTestSupport.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shadowOf(alarms).peekNextScheduledAlarm() != null;
                }
            });
        }
    }

    private static List<String> receivers(String action) {
        List<String> names = new ArrayList<String>();
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own receivers, which checks that the manifest
        // registers them.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(new Intent(action).setPackage(app.getPackageName()), 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    @Test
    public void bootDownloadsTheExtraTattoosIntoTheChooserWithNotificationAndDialog() throws Exception {
        assertTrue(receivers(Intent.ACTION_BOOT_COMPLETED).contains(ContentBootReceiver.class.getName()));
        Intent service = receive(new ContentBootReceiver(), Intent.ACTION_BOOT_COMPLETED);
        // The receiver starts the shared content service by component class name.
        assertEquals("com.mobile.bizo.content.ContentDownloadingService", service.getComponent().getClassName());
        runDownload(service);

        // One picture arrived, with its file; the count grew, so notification 1 and the dialog flag.
        assertEquals(1, ContentCounter.getExtraTattoosDownloadedCount(app));
        // Exactly one notification is posted, and it has id 1.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
        assertTrue(ContentCounter.shouldShowExtraTattoosDownloadedDialog(app));
        // The next download is due in a day.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm must fall more than one day minus a minute (60,000 ms) from now; the minute
        // allows for time passed during the test.
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis() > AlarmManager.INTERVAL_DAY - 60000);

        // The next start tells of the new tattoos; the chooser shows them in their category and finds their tag.
        TattooMainActivity activity = CatalogueTestSupport.launch();
        // The expected text is the dialog message formatted with a count of 1.
        String told = String.format(activity.getString(R.string.tattoos_downloaded_dialog_message1), 1);
        assertTrue(CatalogueTestSupport.shownDialogTexts().contains(told));
        activity.openTattooPicker(null);
        CatalogueTestSupport.idle();
        TattooChooserDialogFragment chooser = (TattooChooserDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TATTOO_CHOOSER");
        int wave = chooser.adapter.positionOfTattoo("wave");
        assertTrue(wave > 0);
        AbstractPicture picture = (AbstractPicture) chooser.adapter.visibleItems.get(wave);
        assertEquals("extra", chooser.adapter.tattooCategories.get(picture).getName());
        assertEquals("Extra", chooser.adapter.tattooCategories.get(picture).getLocalizedName(activity));
        // The picture's downloaded gfx file exists on disk.
        assertTrue(new File(findFilePath()).isFile());
        // Setting the search text filters the chooser at once, leaving two visible items.
        chooser.searchField.setText("trib");
        assertEquals(2, chooser.adapter.visibleItems.size());
        // Once the dialog has been shown, its flag is cleared.
        assertFalse(ContentCounter.shouldShowExtraTattoosDownloadedDialog(app));
    }

    private String findFilePath() {
        // Scans the stored config rows for the one named "wave" and returns its gfx_filepath.
        for (java.util.Map<String, String> entry : ((TattooLibraryApp) app).getTattooConfig().fromSharedPreferences()) {
            if ("wave".equals(entry.get("name"))) {
                return entry.get("gfx_filepath");
            }
        }
        return "";
    }

    @Test
    public void downloadRunsWhenDueOnWifiAndAllowed() throws Exception {
        ContentWifiReceiver wifi = new ContentWifiReceiver();
        assertTrue(receivers(ConnectivityManager.CONNECTIVITY_ACTION).contains(ContentWifiReceiver.class.getName()));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile data starts nothing.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // On a mobile network the receiver starts no service.
        assertNull(receive(wifi, ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // Download switched off in the settings: not due, nothing fetched.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.settings_download_key), false).commit();
        runDownload(receive(wifi, ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(((TattooLibraryApp) app).getTattooConfig().fromSharedPreferences().isEmpty());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.settings_download_key), true).commit();

        // With notifications of new tattoos off: downloaded, no notification.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.settings_extratattoos_key), false).commit();
        // With notifications of new tattoos switched off, the picture is still downloaded, but no
        // notification is posted.
        runDownload(receive(wifi, ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, ContentCounter.getExtraTattoosDownloadedCount(app));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // Within the day the next Wi-Fi connection fetches nothing again.
        ((TattooLibraryApp) app).getTattooConfig().clearPersistedData();
        runDownload(receive(wifi, ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(((TattooLibraryApp) app).getTattooConfig().fromSharedPreferences().isEmpty());
    }
}
