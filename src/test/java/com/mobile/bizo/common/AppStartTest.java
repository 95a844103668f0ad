/*
 * Robolectric test of app start-up with the ad button enabled, with a stub server standing in for
 * the network. It checks that onCreate set up ACRA and stored the installer, then runs the started
 * content service by hand, waits for the ad-button download to finish, and checks the chosen entry
 * and the next alarm. The server is started before each test and stopped after it.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.mobile.bizo.adbutton.AdButtonEntry;
import com.mobile.bizo.content.ContentDownloadingServiceRunner;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.Callable;

import stubs.server.FoundationServerPart;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartTest.AdButtonApp.class)
public class AppStartTest {

    /** The app as TattooLibraryApp sets it up: the ad button is on. */
    public static class AdButtonApp extends AppLibraryApp {
        @Override
        protected boolean isAppAdButtonEnabled() {
            // Turning the button on is what makes start-up launch the content download checked
            // below.
            return true;
        }
    }

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // FoundationServerPart serves the files the download fetches, and every test gets a fresh
        // server.
        server = FoundationTestSupport.startServer(new FoundationServerPart());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startUpInitsAcraStoresInstallerAndStartsAdButtonDownload() throws Exception {
        final AppLibraryApp app = (AppLibraryApp) RuntimeEnvironment.getApplication();
        assertTrue(ACRA.isInitialised());
        // Under the test environment the installer name is stored as "unknown" in the default
        // shared preferences.
        assertEquals("unknown", PreferenceManager.getDefaultSharedPreferences(app).getString("InstallerPackageName", null));

        // No entry downloaded yet: one of the two built-in entries.
        AdButtonEntry builtIn = app.getRandomAppAdButtonData();
        assertTrue(Arrays.asList("Face Changer", "Love Tattoo").contains(builtIn.getLocalizedText(app)));
        assertNotNull(builtIn.loadIcon(app));

        // onCreate started the content service; run it as the system would.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.mobile.bizo.content.ContentDownloadingService", started.getComponent().getClassName());
        // Robolectric only records started services, so the test runs this one directly with the
        // recorded intent.
        ContentDownloadingServiceRunner.run(app, started);
        FoundationTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until entries are saved and no download is running, so the assertions
                // below see a finished download.
                return !app.getAppAdButtonManager().fromSharedPreferences().isEmpty()
                        && !app.getAppAdButtonManager().isDownloadInProgress();
            }
        });

        // The list file names the config; this app's own entry is left out, the other one is picked with its icon.
        AdButtonEntry downloaded = app.getRandomAppAdButtonData();
        assertEquals("market://details?id=com.example.buttonapp", downloaded.getLink());
        assertEquals("Button app", downloaded.getLocalizedText(app));
        assertNotNull(downloaded.loadIcon(app));
        // The next download is due in a day.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // INTERVAL_DAY is 86,400,000 ms; requiring more than 86,340,000 ms still to go allows up
        // to one minute of test time to have passed before the check.
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis() > AlarmManager.INTERVAL_DAY - 60000);

        // Within the day, the service (from an alarm or a receiver) downloads nothing.
        ContentDownloadingServiceRunner.run(app, started);
        // Running the service again with the same intent must not start a download, since the next
        // one is not due yet.
        assertFalse(app.getAppAdButtonManager().isDownloadInProgress());
    }
}
