/*
 * Robolectric tests of config downloads against a stub server: the block config through
 * BlockManager and the more-apps list through MoreAppsActivity. Each download reports through
 * Outcome, which the test polls until a result is set. The test then checks what the managers read
 * back, including from a fresh instance. Before each test, resetCachedManagers is called and a new
 * server is started.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.LinearLayout;

import com.mobile.bizo.block.BlockManager;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.moreapps.MoreAppsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.FoundationServerPart;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppLibraryApp.class)
public class ConfigJobsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before each test so that state kept by cached managers does not carry over from an
        // earlier test.
        FoundationTestSupport.resetCachedManagers();
        server = FoundationTestSupport.startServer(new FoundationServerPart());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records how a download ended: "persisted" or "failed". */
    private static class Outcome implements ConfigDataManager.ConfigDataListener {
        /**
         * AtomicReference makes a result set on the download's thread visible to the test thread
         * polling in await.
         */
        final AtomicReference<String> result = new AtomicReference<String>();

        @Override
        public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager manager, List<Map<String, String>> entries) {
            // Returns the entries unchanged, so what is persisted is exactly what was downloaded.
            return entries;
        }

        @Override
        public void onConfigEntriesPersisted(ConfigDataManager manager, List<Map<String, String>> entries) {
            result.set("persisted");
        }

        @Override
        public void onConfigDownloadingFailed(ConfigDataManager manager) {
            result.set("failed");
        }

        void await() throws Exception {
            FoundationTestSupport.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // await returns once either callback has fired; the test then asserts which
                    // one it was.
                    return result.get() != null;
                }
            });
        }
    }

    private static String[] blockAddresses() {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.foundation_block_config_addresses);
    }

    @Test
    public void blockConfigIsDownloadedAndKeptForTheNextStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BlockManager blocks = new BlockManager(context, blockAddresses());
        // Before any download there are no persisted actions, so getActions gives null.
        assertNull(blocks.getActions("menu"));
        Outcome outcome = new Outcome();
        // true means a download was started; its outcome arrives later through the listener.
        assertTrue(blocks.downloadConfig(outcome));
        outcome.await();
        assertEquals("persisted", outcome.result.get());
        assertEquals(Arrays.asList("interstitial", "banner"), blocks.getActions("menu"));
        assertFalse(blocks.isDisabled());

        // A new manager reads what was persisted.
        assertEquals(Arrays.asList("none"), new BlockManager(context, blockAddresses()).getActions("save"));
    }

    @Test
    public void failedDownloadKeepsThePersistedConfig() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Outcome first = new Outcome();
        // This first download persists the config that the failing manager is expected to keep
        // reading.
        new BlockManager(context, blockAddresses()).downloadConfig(first);
        first.await();

        // The server has no such file now.
        BlockManager offline = new BlockManager(context, new String[] {"http://127.0.0.1:8765/foundation/config/gone.txt"});
        Outcome second = new Outcome();
        offline.downloadConfig(second);
        second.await();
        assertEquals("failed", second.result.get());
        // Although its own address failed, the manager still reads the config persisted by the
        // first download.
        assertEquals(Arrays.asList("interstitial", "banner"), offline.getActions("menu"));
    }

    @Test
    public void moreAppsShowsBuiltInAppsThenTheDownloadedOnes() throws Exception {
        MoreAppsActivity builtIn = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
        // Before any download the layout holds three built-in banners; after it, one downloaded
        // banner and the default title.
        assertEquals(3, ((LinearLayout) builtIn.findViewById(R.id.more_apps_bannersLayout)).getChildCount());

        Outcome outcome = new Outcome();
        assertTrue(MoreAppsActivity.downloadMoreAppsAsync(builtIn.getApplication(), outcome));
        outcome.await();
        assertEquals("persisted", outcome.result.get());
        // A new activity is built so that it reads the persisted list.
        MoreAppsActivity downloaded = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
        LinearLayout banners = (LinearLayout) downloaded.findViewById(R.id.more_apps_bannersLayout);
        assertEquals(1, banners.getChildCount());
        assertEquals(MoreAppsActivity.DEFAULT_MORE_APPS_TITLE,
                ((android.widget.TextView) downloaded.findViewById(R.id.more_apps_title)).getText().toString());
    }
}
