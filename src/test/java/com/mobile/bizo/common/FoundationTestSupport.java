/*
 * Shared helpers for the foundation tests. One starts a StubServer on the fixed StubServer.PORT
 * with a FoundationServerPart. One polls a condition while draining the Robolectric main looper.
 * One nulls two private static manager fields by reflection. Tests reset the managers before
 * building an activity, start the server in setUp and stop it in tearDown. They call waitUntil
 * after starting work that ends on another thread and posts back to the main looper.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.moreapps.MoreAppsActivity;

import stubs.server.FoundationServerPart;
import stubs.server.StubServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Waits for the app's background work and clears the app's cached config managers between tests. */
public final class FoundationTestSupport {

    /** Starts the stand-in server with the foundation part; waits while another test run holds the port. */
    public static StubServer startServer(FoundationServerPart part) throws Exception {
        return new StubServer(StubServer.PORT).with(part).start();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline. Each pass idles the looper first, so posted callbacks have run
        // before the condition is checked.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in time");
    }

    /** The house-ad and more-apps managers are static and keep the context of the test that made them. */
    public static void resetCachedManagers() throws Exception {
        clearStatic(AdsWindowActivity.class, "adsDataManager");
        clearStatic(MoreAppsActivity.class, "moreAppsDataManager");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver works here only because both named fields are static.
        field.set(null, null);
    }

    private FoundationTestSupport() {
    }
}
