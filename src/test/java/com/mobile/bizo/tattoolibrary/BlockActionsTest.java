/*
 * Checks how the activity reads the block config it downloads at startup when billing is off.
 * NoBillingApp replaces the application so that the content key points at the local server. The
 * route added in start answers that request with whatever string the test has put in config, so
 * each test picks its config before it launches the activity. launchWithConfig then waits until
 * the BlockManager has applied that config. Only after that does the test call listenForReward
 * with labels and inspect the dialogs left behind.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.mobile.bizo.block.BlockManager;
import com.mobile.bizo.common.FoundationTestSupport;
import com.mobile.bizo.memePhoto.TattooApp;
import com.mobile.bizo.memePhoto.TattooMainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

/** The reward labels and block actions of the downloaded block config, which the app uses with billing off. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BlockActionsTest.NoBillingApp.class)
public class BlockActionsTest {

    /** The app built with billing disabled, its block config at a test address. */
    public static class NoBillingApp extends TattooApp {
        @Override
        public boolean isBillingEnabled() {
            // Billing is off, so the app turns to the downloaded block config.
            return false;
        }

        @Override
        public String[] getContentKeys() {
            // The only content key, which leads the config download to the route registered in
            // start.
            return new String[] {"http://127.0.0.1:" + StubServer.PORT + "/catalogue-test/block.txt"};
        }
    }

    private StubServer server;
    /**
     * Written on the test thread and read on the server's handler thread; volatile makes the new
     * value visible to the handler.
     */
    private volatile String config;

    @Before
    public void start() throws Exception {
        server = StubServer.startAll();
        server.route("/catalogue-test/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Every request routed here gets status 200 and the current config as plain text.
                StubServer.send(exchange, 200, "text/plain", config);
            }
        });
    }

    @After
    public void stop() {
        server.stop();
    }

    private TattooMainActivity launchWithConfig(String served) throws Exception {
        // Must be set before the launch, because the activity requests the config while it starts.
        config = served;
        final TattooMainActivity activity = CatalogueTestSupport.launch();
        FoundationTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                BlockManager blocks = ReflectionHelpers.getField(activity, "adConfigManager");
                // The download is done once the manager either reports itself disabled or holds
                // actions for "gallery". Each config used below satisfies one of these.
                return blocks.isDisabled() || blocks.getActions("gallery") != null;
            }
        });
        return activity;
    }

    @Test
    public void labelsRunTheirActionsInOrderUntilOneShows() throws Exception {
        // Each line maps a label to its actions in order. "Admob, Block" mixes case and spacing on
        // purpose, to show that matching accepts both.
        TattooMainActivity activity = launchWithConfig("disabled=0\nmenu=applovin, admob\nresult=fb\ngallery=Admob, Block\n");
        // No ad network fills: nothing shows for these labels, nor for a label without actions.
        assertFalse(activity.listenForReward("menu"));
        assertFalse(activity.listenForReward("result"));
        // "effect" has no line in the config, so it has no actions and returns false.
        assertFalse(activity.listenForReward("effect"));
        // "block" (in any case, after an ad that doesn't show) puts up a spinner that can't be left.
        assertTrue(activity.listenForReward("gallery"));
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        // The back press does not close the spinner, so it cannot be cancelled.
        spinner.onBackPressed();
        assertTrue(spinner.isShowing());
    }

    @Test
    public void disabledConfigRunsNothing() throws Exception {
        // With disabled=1 the gallery label's block action is ignored, even though the config
        // lists it.
        TattooMainActivity activity = launchWithConfig("disabled=1\ngallery=block\n");
        assertFalse(activity.listenForReward("gallery"));
        // Passes as well when no dialog exists at all, since null is never an instance of
        // ProgressDialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
