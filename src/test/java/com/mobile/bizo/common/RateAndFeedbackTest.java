/*
 * Drives the rate-and-feedback dialog on TestLibraryActivity. A low star count leads to a feedback
 * dialog whose trimmed text is posted to the FoundationServerPart. A high count sets the hide flag
 * and starts a store intent after a 2000 ms delay. The negative button only sets the hide flag.
 * setUp registers an OnRateListener that records each rating as one string, so each test checks
 * the rating outcome with a single equality.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RatingBar;

import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.rating.OnRateListener;
import com.mobile.bizo.rating.SendFeedbackDBTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.FoundationServerPart;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppLibraryApp.class)
public class RateAndFeedbackTest {

    private StubServer server;
    private FoundationServerPart serverPart;
    private TestLibraryActivity activity;
    /**
     * Written by the rate listener as the stars joined to the rated flag, e.g. 2 stars not rated
     * gives "2/false". Stays null when the listener is never called.
     */
    private final AtomicReference<String> rated = new AtomicReference<String>();
    /**
     * Set by the feedback callback and polled through waitUntil, since the send finishes outside
     * the test's own steps.
     */
    private final AtomicReference<SendFeedbackDBTask.FeedbackResult> sent = new AtomicReference<SendFeedbackDBTask.FeedbackResult>();

    @Before
    public void setUp() throws Exception {
        serverPart = new FoundationServerPart();
        server = FoundationTestSupport.startServer(serverPart);
        activity = Robolectric.buildActivity(TestLibraryActivity.class).setup().get();
        activity.setOnRateListener(new OnRateListener() {
            @Override
            public void onRate(int stars, boolean rated) {
                RateAndFeedbackTest.this.rated.set(stars + "/" + rated);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The dialog as the main activity shows it on Back: at most 3 stars asks for feedback. */
    private AlertDialog showAndRate(int stars) {
        // 3 is the highest star count that asks for feedback, and 2000 the delay in ms before the
        // store opens. The callback's "tattoo" tag later arrives at the server as the "app" field.
        activity.showRateAndFeedbackDialog("Rate us", "What went wrong?", 3, 2000, "Hide", "Rate", true,
                activity.createFeedbackDatabaseCallback("tattoo", new SendFeedbackDBTask.FeedbackSendCallback() {
                    @Override
                    public void onResult(SendFeedbackDBTask.FeedbackResult result) {
                        sent.set(result);
                    }
                }));
        // Fetched right after showing and before any click, so it is the rating dialog and not the
        // feedback one.
        AlertDialog rateDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) shadowOf(rateDialog).getView().findViewById(R.id.rate_dialog_stars)).setRating(stars);
        rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle so the work posted by the click runs, leaving the feedback dialog shown or the
        // delayed store launch scheduled before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return rateDialog;
    }

    @Test
    public void lowRatingSendsFeedbackToTheServer() throws Exception {
        AlertDialog rateDialog = showAndRate(2);
        // 2 is at most 3, so the listener reports not rated and a second alert dialog must now be
        // the latest.
        assertEquals("2/false", rated.get());
        AlertDialog feedbackDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(feedbackDialog != rateDialog);
        ((EditText) shadowOf(feedbackDialog).getView().findViewById(R.id.rate_feedback_text)).setText("  More tattoos please ");
        // The spaces typed around the text must be trimmed, since the server is expected to record
        // "More tattoos please".
        feedbackDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FoundationTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sent.get() != null;
            }
        });
        assertEquals(SendFeedbackDBTask.FeedbackResult.SUCCESS, sent.get());
        // getFeedback lists what the server part received. Index 0 is the only send in this test.
        Map<String, String> feedback = serverPart.getFeedback().get(0);
        assertEquals("tattoo", feedback.get("app"));
        assertEquals("2", feedback.get("stars"));
        assertEquals("More tattoos please", feedback.get("text"));
        assertTrue(activity.isHideFlagSet());
        // A successful send also sets the hide flag and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void highRatingOpensTheStoreAfterTheDelay() {
        showAndRate(5);
        // 5 is above the threshold of 3, so rated is true and no feedback dialog is involved.
        assertEquals("5/true", rated.get());
        assertTrue(activity.isHideFlagSet());
        // Nothing has started yet. The store intent waits for the 2000 ms delay, which idleFor
        // moves the looper clock past.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store address is built from the activity's own package name.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hideSetsTheFlagWithoutRating() {
        assertFalse(activity.isHideFlagSet());
        // false and null give no feedback callback; the negative button is the one labelled
        // "Hide".
        activity.showRateAndFeedbackDialog("Rate us", "What went wrong?", 3, 2000, "Hide", "Rate", false, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isHideFlagSet());
        // Hiding never calls the rate listener and leaves the activity running.
        assertNull(rated.get());
        assertFalse(activity.isFinishing());
    }
}
