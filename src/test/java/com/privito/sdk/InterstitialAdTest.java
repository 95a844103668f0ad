/*
 * Runs the interstitial ad against the local ad server of AdServerRule under Robolectric and
 * checks what that server records. Each test loads through InterstitialAdPool and polls with
 * waitFor until the shared callback has logged the expected event name in events. A shown ad
 * starts MraidActivity, which the test builds itself from the recorded intent. Closes and clicks
 * are then driven as MRAID navigations on the ad's view. Time-based behaviour is stepped with
 * advance, and queued server callbacks are only sent when runCallbackService is called.
 */
package com.privito.sdk;

import static com.privito.sdk.AdServerRule.adNavigates;
import static com.privito.sdk.AdServerRule.advance;
import static com.privito.sdk.AdServerRule.finishPage;
import static com.privito.sdk.AdServerRule.runCallbackService;
import static com.privito.sdk.AdServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.privito.sdk.interstitial.InterstitialAd;
import com.privito.sdk.interstitial.InterstitialAdPool;
import com.privito.sdk.listeners.InterstitialAdCallback;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.mraid.MRAIDView;
import com.privito.sdk.mraid.MraidActivity;
import com.privito.sdk.mraid.WebViewPopup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

  /**
   * Gives the tests the ad server: server.ads sets per-unit answers (no fill, delays) and lists
   * the requests received by path.
   */
  @Rule public final AdServerRule server = new AdServerRule();

  private Activity activity;
  private MraidActivity mraidActivity;
  /**
   * Callback event names in the order they arrived; tests wait on and assert membership, and clear
   * it between loads when one wait must see only a later event.
   */
  private final List<String> events = new ArrayList<>();
  /**
   * Stays null until onAdFailed runs, so a test can wait on a failure without matching an event
   * name.
   */
  private ResponseStatus failStatus;

  private final InterstitialAdCallback callback = new InterstitialAdCallback() {
    @Override public void onAdFailed(InterstitialAd ad, ResponseStatus status) { events.add("failed"); failStatus = status; }
    @Override public void onAdLoaded(InterstitialAd ad) { events.add("loaded"); }
    @Override public void onAdClosed(InterstitialAd ad) { events.add("closed"); }
    @Override public void onAdClicked(InterstitialAd ad) { events.add("clicked"); }
    @Override public void onAdOpened(InterstitialAd ad) { events.add("opened"); }
  };

  @Before
  public void setUp() {
    // Each test gets a fresh started activity with a plain FrameLayout as content, which the ads
    // are loaded and shown from.
    activity = AdServerRule.startActivity(FrameLayout::new);
  }

  /** Loads the unit's interstitial, shows it and lets its page finish; returns the ad's view. */
  private MRAIDView loadAndShow(String adUnitId) throws Exception {
    InterstitialAd ad = InterstitialAdPool.load(activity, adUnitId, callback);
    waitFor(() -> events.contains("loaded"));
    assertTrue(ad.isReady());

    ad.showAd();
    // Robolectric only records started activities, so the intent is taken from the shadow and the
    // MraidActivity is built and set up from it by hand.
    Intent shown = shadowOf(activity).getNextStartedActivity();
    assertEquals(MraidActivity.class.getName(), shown.getComponent().getClassName());
    mraidActivity = Robolectric.buildActivity(MraidActivity.class, shown).setup().get();
    // The ad's MRAIDView is expected as the first child of the activity's content view; "opened"
    // is only awaited after its page is finished.
    MRAIDView view = (MRAIDView) ((ViewGroup) mraidActivity.findViewById(android.R.id.content)).getChildAt(0);
    finishPage(view);
    waitFor(() -> events.contains("opened"));
    return view;
  }

  @Test
  public void loadsShowsInMraidActivityAndCloses() throws Exception {
    MRAIDView view = loadAndShow("inter-show");
    // The mediation request names the ad unit under adPlace.id.
    JSONObject mediation = server.ads.received("mediation").get(0).json();
    assertEquals("inter-show", mediation.getJSONObject("adPlace").getString("id"));

    adNavigates(view, "mraid://close");
    waitFor(() -> events.contains("closed"));

    assertTrue(mraidActivity.isFinishing());
    // Sending the queued callbacks is expected to report two, matching the one impression and one
    // track/impression request checked next.
    assertEquals(2, runCallbackService());
    assertEquals(1, server.ads.received("impression").size());
    assertEquals(1, server.ads.received("track/impression").size());
  }

  @Test
  public void clickIsReported() throws Exception {
    MRAIDView view = loadAndShow("inter-click");
    // Sends the show's queued callbacks first, so the count after the click covers only the
    // click's two.
    runCallbackService();

    adNavigates(view, "mraid://open?url=" + java.net.URLEncoder.encode("http://127.0.0.1:8765/privito/landing?adPlace=inter-click", "UTF-8"));
    waitFor(() -> events.contains("clicked"));

    assertEquals(2, runCallbackService());
    assertEquals(1, server.ads.received("click").size());
    assertEquals(1, server.ads.received("track/click").size());

    // The landing page's popup closes, as when its page has loaded, and the ad goes with it.
    WebViewPopup.close();
    waitFor(() -> events.contains("closed"));
    assertTrue(mraidActivity.isFinishing());
  }

  @Test
  public void showBeforeLoadDoesNothing() throws Exception {
    // The server answers this unit with no fill, so the load fails with EMPTY.
    server.ads.withoutFill("inter-nofill");

    InterstitialAd ad = InterstitialAdPool.load(activity, "inter-nofill", callback);
    waitFor(() -> failStatus != null);
    // Showing after a failed load must start no activity and leave the ad not ready.
    ad.showAd();

    assertEquals(ResponseStatus.EMPTY, failStatus);
    assertFalse(ad.isReady());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void loadAndShowShowsOnceLoaded() throws Exception {
    // No showAd call here: loadAndShow must start MraidActivity by itself once the ad has loaded.
    InterstitialAd ad = InterstitialAdPool.loadAndShow(activity, "inter-autoshow", callback);
    waitFor(() -> events.contains("loaded"));

    Intent shown = shadowOf(activity).getNextStartedActivity();
    assertEquals(MraidActivity.class.getName(), shown.getComponent().getClassName());
    // Releases the ad's hold on the activity before the test ends.
    ad.onActivityDestroyed();
  }

  @Test
  public void delayedShowWaitsTheServerDelayAndIsDroppedOnPause() throws Exception {
    // Both units get a 5-second show delay from the server.
    server.ads.delaySeconds("inter-delay", 5).delaySeconds("inter-paused", 5);
    InterstitialAd delayed = InterstitialAdPool.loadAndShowWithDelay(activity, "inter-delay", callback);
    waitFor(() -> events.contains("loaded"));
    // Cleared so the next wait sees the second unit's own "loaded", not the first one's.
    events.clear();
    InterstitialAd paused = InterstitialAdPool.loadAndShowWithDelay(activity, "inter-paused", callback);
    waitFor(() -> events.contains("loaded"));

    // Pausing this ad must drop its pending delayed show, while the other unit's show stays
    // scheduled.
    paused.onActivityPaused();
    // At 4 of the 5 seconds nothing has started yet; after 2 more (6 in all) only the delayed
    // unit's activity starts, found by its unit id in the html extra.
    advance(Duration.ofSeconds(4));
    assertNull(shadowOf(activity).getNextStartedActivity());
    advance(Duration.ofSeconds(2));

    Intent shown = shadowOf(activity).getNextStartedActivity();
    assertTrue(shown.getStringExtra("html").contains("inter-delay"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    delayed.onActivityDestroyed();
    paused.onActivityDestroyed();
  }
}
