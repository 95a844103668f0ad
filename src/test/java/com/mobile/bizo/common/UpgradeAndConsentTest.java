/*
 * Covers the upgrade, unlock-code and consent dialogs on TestLibraryActivity, backed by a
 * FoundationServerPart that records key requests. Purchases are expected to fail here and show a
 * toast. Unlock codes end in an error toast and reach the key server only when well formed. A key
 * check started before a recreate still completes. The cookies dialog is required for some SIM
 * countries and is not shown again once accepted. Each test checks the latest toast text or the
 * count of requests at the server.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.mobile.bizo.memePhoto.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubs.server.FoundationServerPart;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppLibraryApp.class)
public class UpgradeAndConsentTest {

    private StubServer server;
    private FoundationServerPart serverPart;
    private TestLibraryActivity activity;

    @Before
    public void setUp() throws Exception {
        serverPart = new FoundationServerPart();
        server = FoundationTestSupport.startServer(serverPart);
        activity = Robolectric.buildActivity(TestLibraryActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void buyAnswersUnpaid() {
        activity.showUpgradeToFullVersionDialog("pro_version");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The purchase started by the positive button is expected to end in the
        // billing_not_supported toast once the looper has idled.
        assertEquals(activity.getString(R.string.billing_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlockTriesBatchThenTheKeyServerAndBothRefuse() throws Exception {
        enterUnlockCode("ABC123");
        // The error toast is the final outcome. The request count below shows the key server was
        // also asked exactly once.
        FoundationTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.batch_unlock_key_error).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(1, serverPart.getKeyRequests().size());
        String query = serverPart.getKeyRequests().get(0);
        // Only the app name and code at the start are checked; whatever follows i= is free. The
        // query doubles as the failure message.
        assertTrue(query, query.startsWith("n=tattooapp&k=ABC123&i="));
    }

    @Test
    public void malformedCodeSkipsTheKeyServer() throws Exception {
        // The hyphen makes the code malformed, so the same error toast appears with no key request
        // at all.
        enterUnlockCode("ABC-123");
        FoundationTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.batch_unlock_key_error).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(serverPart.getKeyRequests().isEmpty());
    }

    @Test
    public void keyCheckGoesOnAcrossARotation() throws Exception {
        // A separate controller, because recreate needs one. setUp's activity is used only for the
        // comparison at the end.
        ActivityController<TestLibraryActivity> controller = Robolectric.buildActivity(TestLibraryActivity.class).setup();
        assertTrue(controller.get().unlockWithKeyAsync("tattooapp", "KEY42", "malformed", "Verifying"));
        // recreate destroys the first instance and builds a new one while the key request is still
        // running. The incorrect-key toast must still appear, and only one request may reach the
        // server.
        final TestLibraryActivity rotated = controller.recreate().get();
        FoundationTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Your key is incorrect or inactive.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(1, serverPart.getKeyRequests().size());
        assertTrue(rotated != activity);
    }

    /** The app as an Amazon build sets it up: Amazon SKUs, installed from the Amazon store. */
    public static class AmazonActivity extends TestLibraryActivity {
        /**
         * Returns the one SKU that the test later passes as the second argument to
         * showUpgradeToFullVersionDialog.
         */
        @Override
        protected String[] getAmazonSkus() {
            return new String[] {"pro_version_amazon"};
        }
    }

    @Test
    public void amazonBuyAnswersUnpaid() {
        // Sets the app's installer package before the activity is built, so any setup that reads
        // it at creation sees this value.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(RuntimeEnvironment.getApplication().getPackageName(), "com.amazon.venezia");
        AmazonActivity amazon = Robolectric.buildActivity(AmazonActivity.class).setup().get();
        // Idle so work posted during creation finishes before the dialog is shown.
        idle();
        amazon.showUpgradeToFullVersionDialog("pro_version", "pro_version_amazon");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The failed purchase comes without a receipt; the requested SKU is reported.
        assertEquals(amazon.getString(R.string.amazon_purchase_failed), ShadowToast.getTextOfLatestToast());
        // Exactly one toast in the whole test, so no earlier step posted a message of its own.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private void enterUnlockCode(String code) {
        // The neutral button of this dialog leads to a second dialog whose whole view is the
        // EditText for the code.
        activity.showUpgradeToFullVersionWithUnlockDialog("pro_version", false, null, "tattooapp");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(codeDialog).getView()).setText(code);
        // Positive submits the code; idling lets the check start.
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void consentIsAskedWhereTheCountryIsUnknownOrInTheEu() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country ISO drives isCookiesRequired. "us" needs no consent, while "DE" in upper
        // case, "fi", "ee" and an empty, unknown code all do.
        shadowOf(telephony).setSimCountryIso("us");
        assertFalse(AppLibraryActivity.isCookiesRequired(activity));
        shadowOf(telephony).setSimCountryIso("DE");
        assertTrue(AppLibraryActivity.isCookiesRequired(activity));
        shadowOf(telephony).setSimCountryIso("fi");
        assertTrue(AppLibraryActivity.isCookiesRequired(activity));
        shadowOf(telephony).setSimCountryIso("ee");
        assertTrue(AppLibraryActivity.isCookiesRequired(activity));
        shadowOf(telephony).setSimCountryIso("");
        assertTrue(AppLibraryActivity.isCookiesRequired(activity));

        // Returns true when it shows the dialog. Accepting stores the consent, so a second call
        // returns false.
        assertTrue(activity.showCookiesInfoDialogIfNecessary());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(AppLibraryActivity.isCookiesAccepted(activity));
        assertFalse(activity.showCookiesInfoDialogIfNecessary());
    }

    @Test
    public void cancellingConsentClosesTheActivity() {
        // No SIM country is set here, yet the dialog is expected to show.
        assertTrue(activity.showCookiesInfoDialogIfNecessary());
        // Cancelling, not a button, counts as refusal: nothing is accepted and the activity
        // finishes.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertFalse(AppLibraryActivity.isCookiesAccepted(activity));
        assertTrue(activity.isFinishing());
    }
}
