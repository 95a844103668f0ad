/*
 * Robolectric tests of the pro flag: each test starts the local servers, launches the main
 * activity through LauncherTest, and checks Consts.isProVersion against the visibility of the
 * menu_help and menu_pro_info views. A purchase is simulated by itemBought, which calls the
 * activity's onItemBought callback directly and then drains the main looper, so the assertions see
 * the state the callback leaves behind. The server is started before the launch, so the app's
 * startup requests reach it, and it is stopped after every test.
 */
package com.mobile.bizo.memePhoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mobile.bizo.tattoolibrary.Consts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.server.StubServer;

/** The full version: unpaid at the start, turned on only by buying the pro_version item. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private StubServer server;
    private TattooMainActivity activity;

    @Before
    public void start() throws Exception {
        server = StubServer.startAll();
        activity = (TattooMainActivity) LauncherTest.launch().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** What Google Play billing reports for a bought item (the stand-in never does). */
    private void itemBought(String sku) {
        // Looked up by reflection on BillingActivity, the class that declares it; the
        // ClassParameter types pick the exact (String, boolean) signature.
        ReflectionHelpers.callInstanceMethod(com.mobile.bizo.billing.BillingActivity.class, activity, "onItemBought",
                ClassParameter.from(String.class, sku), ClassParameter.from(boolean.class, false));
        // Runs the work the callback posted to the main thread, so the menu visibility has changed
        // before the test reads it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void freeAtStartWithTheUpgradeButton() {
        assertFalse(Consts.isProVersion(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_help).getVisibility());
        // In the free state the two menu views are the reverse of the bought state checked below.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu_pro_info).getVisibility());
    }

    @Test
    public void buyingTheProVersionTurnsItOnAndHidesTheUpgrade() {
        itemBought("pro_version");
        assertTrue(Consts.isProVersion(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu_help).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_pro_info).getVisibility());
    }

    @Test
    public void anotherItemLeavesTheAppFree() {
        // Only the pro_version sku flips the flag; any other sku leaves the free menu as it was.
        itemBought("some_other_item");
        assertFalse(Consts.isProVersion(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_help).getVisibility());
    }
}
