/*
 * Checks that a content download, run against a local stub server, adds a downloaded "extra"
 * category, its tag and its picture file to the app's extra-content cache while the six bundled
 * "basic" pictures stay. Each test starts a StubServer carrying an AppServerPart and stops it
 * afterwards; the part counts requests per path, so the test can prove each config file was
 * fetched once. The test empties the queue of started services, triggers the download, hands the
 * captured intent to the runner, then polls the content preferences until the download has stored
 * its time before it reads the cache.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mobile.bizo.content.ContentDownloadingServiceRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stubs.server.AppServerPart;
import stubs.server.StubServer;

/** New tattoos come from the config server into the catalogue, next to the bundled ones. */
@RunWith(RobolectricTestRunner.class)
public class ExtraTattoosTest {
    /**
     * Every test binds the same fixed port, so stopServer must run before the next test can start
     * its own server.
     */
    private StubServer server;
    /**
     * JUnit builds a new test instance per test, so the request counts always start at zero.
     */
    private final AppServerPart appServer = new AppServerPart();

    @Before
    public void startServer() throws Exception {
        server = new StubServer(StubServer.PORT).with(appServer).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Casts every thumbnail loader to AbstractPicture; a loader of another type throws
     * ClassCastException and fails the test.
     */
    private static List<String> names(TattooCategory category) {
        List<String> names = new ArrayList<String>();
        for (ThumbnailLoader loader : category.getThumbnailLoaders()) {
            names.add(((AbstractPicture) loader).getName());
        }
        return names;
    }

    /**
     * Returns the first category whose name matches exactly, or null; callers either assert on the
     * null or let a NullPointerException fail the test.
     */
    private static TattooCategory category(List<TattooCategory> categories, String name) {
        for (TattooCategory category : categories) {
            if (category.getName().equals(name)) {
                return category;
            }
        }
        return null;
    }

    @Test
    public void downloadedTattooJoinsTheCatalogueWithItsCategoryAndTag() throws Exception {
        TattooLibraryApp app = (TattooLibraryApp) RuntimeEnvironment.getApplication();
        List<TattooCategory> before = app.getExtraContentCache().getCategories();
        assertEquals(6, names(category(before, "basic")).size());
        assertTrue(category(before, "extra") == null);

        // Robolectric only records started services, so the queue must be emptied here; otherwise
        // the next getNextStartedService would return a start-up intent instead of the download.
        while (shadowOf(app).getNextStartedService() != null) {
            // the app's start-up downloads (ad button)
        }
        TattooLibraryApp.createExtraContentHelper().startDownload(app);
        Intent download = shadowOf(app).getNextStartedService();
        assertNotNull(download);
        // The recorded intent is not run by Robolectric, so it is passed to the runner explicitly.
        ContentDownloadingServiceRunner.run(app, download);
        // The download runs in the background and ends with the time of the next one stored.
        for (int i = 0; i < 100 && app.getSharedPreferences("contentPreferences_0", 0).getLong("lastDownloadTime", 0) == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        List<TattooCategory> after = app.getExtraContentCache().getCategories();
        TattooCategory extra = category(after, "extra");

        assertEquals(1, appServer.requestCount("tattoos/config_list.txt"));
        assertEquals(1, appServer.requestCount("tattoos/config.txt"));
        assertNotNull(extra);
        assertEquals(1, names(extra).size());
        assertEquals("wave", names(extra).get(0));
        // A non-empty file proves the picture was written to disk, not only listed.
        assertTrue(((FilePicture) extra.getThumbnailLoaders().get(0)).getFile().length() > 0);
        assertTrue(app.getExtraContentCache().getTags().containsKey("tribal"));
        // Still six: the downloaded category is added beside the bundled one, not in its place.
        assertEquals(6, names(category(after, "basic")).size());
        assertFalse(app.getExtraContentCache().getPictureNames().isEmpty());
    }
}
