/*
 * Tests the house-ad window and the ad manager's fallback against the StubServer. A built-in ad is
 * shown twice and then refused by the cap. A downloaded ad has its config entry and banner file
 * persisted, then shows with its own text. A fullscreen request fails to fill and falls back to
 * the house-ad window. Each test clears the static managers first, so none stays bound to an
 * earlier test's context.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.memePhoto.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.FoundationServerPart;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppLibraryApp.class)
public class HouseAdsTest {

    private StubServer server;
    private TestLibraryActivity activity;

    @Before
    public void setUp() throws Exception {
        // Must run before the activity is built, or the activity could pick up a manager made with
        // an earlier test's context.
        FoundationTestSupport.resetCachedManagers();
        server = FoundationTestSupport.startServer(new FoundationServerPart());
        activity = Robolectric.buildActivity(TestLibraryActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void builtInAdShowsAndTheCapStopsTheThird() {
        assertTrue(activity.showAdsWindow(true));
        // The window is read back as the latest shadow dialog, so it can only be fetched after
        // showAdsWindow has returned true.
        Dialog window = ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());
        assertNotNull(((ImageView) window.findViewById(R.id.ads_image)).getDrawable());
        // The built-in ad has no text.
        assertEquals(View.GONE, window.findViewById(R.id.ads_text).getVisibility());
        window.findViewById(R.id.ads_close_button).performClick();
        assertFalse(window.isShowing());

        assertTrue(activity.showAdsWindow(true));
        window.findViewById(R.id.ads_close_button).performClick();
        // At most 2 in 10 minutes.
        assertFalse(activity.isAdReady());
        // After two shows and closes the cap is reached, so both readiness and a third show answer
        // false.
        assertFalse(activity.showAdsWindow(true));
    }

    @Test
    public void downloadedAdIsShownWithItsTextAndBanner() throws Exception {
        final AtomicReference<List<Map<String, String>>> persisted = new AtomicReference<List<Map<String, String>>>();
        // downloadAdsAsync returns true when a download was started. Returning the list unchanged
        // from onConfigEntriesObtained keeps every entry the server sent.
        assertTrue(AdsWindowActivity.downloadAdsAsync(activity.getApplication(), new ConfigDataManager.ConfigDataListener() {
            @Override
            public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager manager, List<Map<String, String>> entries) {
                return entries;
            }

            @Override
            public void onConfigEntriesPersisted(ConfigDataManager manager, List<Map<String, String>> entries) {
                // The AtomicReference carries the list to the polled condition, whichever thread
                // reports it.
                persisted.set(entries);
            }

            // Failure is ignored: a failed download leaves persisted null, and waitUntil then
            // fails after its ten seconds.
            @Override
            public void onConfigDownloadingFailed(ConfigDataManager manager) {
            }
        }));
        FoundationTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return persisted.get() != null;
            }
        });
        Map<String, String> entry = persisted.get().get(0);
        assertEquals("com.example.houseapp", entry.get("package"));
        // The path must name an existing file, which proves the banner was fetched and not just
        // listed.
        assertTrue(new java.io.File(entry.get("banner_filepath")).isFile());

        // The no-argument overload now shows the downloaded entry. Its text view carries the
        // server's text, unlike the built-in ad, whose text view was GONE.
        assertTrue(activity.showAdsWindow());
        Dialog window = ShadowDialog.getLatestDialog();
        assertEquals("Try our house app", ((TextView) window.findViewById(R.id.ads_text)).getText().toString());
    }

    @Test
    public void admobGetsNoFillAndFallsBackToTheHouseAd() throws Exception {
        AdManager admob = new AdManager(RuntimeEnvironment.getApplication(), "interstitial-unit");
        final AtomicReference<String> event = new AtomicReference<String>();
        // 5000 is the timeout in ms. The test expects the failure callback to come first, so event
        // becomes "failed" and not "timeout".
        admob.showFullscreenAdAsync(5000, new AdManager.AdmobCallback() {
            @Override
            public void onAdFailedToLoad(AbstractAdManager adManager) {
                event.set("failed");
            }

            @Override
            public void onTimeoutReached(AbstractAdManager adManager) {
                event.set("timeout");
            }
        });
        FoundationTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return event.get() != null;
            }
        });
        assertEquals("failed", event.get());
        assertFalse(admob.isAdReady());

        // Not loaded: the house-ad window stands in for it.
        assertTrue(admob.showFullscreenAdOrAdWindow(activity));
        // The latest dialog is the house-ad window that the fallback opened.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
