/*
 * Checks banner ads loaded through BannerAdPool inside a Robolectric activity whose container is
 * 150 pixels tall, with the server and looper driven by AdServerRule. Callback names are appended
 * to events in order, so assertions compare the exact sequence, and failStatus keeps the last
 * failure status. Most tests follow one path: load, wait for the MRAIDView to be added and finish
 * its page. They then check the impression, click, refresh, destroy or failure against the
 * requests the server recorded and the reports handed over by runCallbackService.
 */
package com.privito.sdk;

import static com.privito.sdk.AdServerRule.adNavigates;
import static com.privito.sdk.AdServerRule.advance;
import static com.privito.sdk.AdServerRule.finishPage;
import static com.privito.sdk.AdServerRule.mraidView;
import static com.privito.sdk.AdServerRule.runCallbackService;
import static com.privito.sdk.AdServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.privito.sdk.banner.BannerAd;
import com.privito.sdk.banner.BannerAdPool;
import com.privito.sdk.listeners.BannerAdCallback;
import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.privito.sdk.mediation.VideoMediationListener;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.mraid.MRAIDView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

  /**
   * As a rule the server starts before setUp and stops after each test.
   */
  @Rule public final AdServerRule server = new AdServerRule();

  private Activity activity;
  private FrameLayout container;
  private final List<String> events = new ArrayList<>();
  private ResponseStatus failStatus;

  /**
   * Each callback appends its name, so events.toString() gives the order, for example [loaded,
   * opened].
   */
  private final BannerAdCallback callback = new BannerAdCallback() {
    @Override public void onAdFailed(BannerAd ad, ResponseStatus status) { events.add("failed"); failStatus = status; }
    @Override public void onAdLoaded(BannerAd ad) { events.add("loaded"); }
    @Override public void onAdClicked(BannerAd ad) { events.add("clicked"); }
    @Override public void onAdOpened(BannerAd ad) { events.add("opened"); }
    @Override public void onAdClosed(BannerAd ad) { events.add("closed"); }
  };

  @Before
  public void setUp() {
    // The container is the ad's parent; placing it in a root at full width and 150 pixels high
    // gives it a nonzero area.
    activity = AdServerRule.startActivity(a -> {
      container = new FrameLayout(a);
      FrameLayout root = new FrameLayout(a);
      root.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
      return root;
    });
  }

  /** Loads the unit's banner and lets its page finish; returns the ad. */
  private BannerAd loadShown(String adUnitId) throws Exception {
    BannerAd ad = BannerAdPool.load(activity, adUnitId, container, BannerSize.BANNER_SIZE_320x50, callback);
    waitFor(() -> mraidView(container) != null);
    finishPage(mraidView(container));
    // opened comes with the impression, so tests using this start from a banner already counted as
    // shown.
    waitFor(() -> events.contains("opened"));
    return ad;
  }

  @Test
  public void impressionWaitsUntilTheContainerIsVisible() throws Exception {
    // The container is hidden before load, so the ad can load but must not open.
    container.setVisibility(View.INVISIBLE);
    BannerAdPool.load(activity, "banner-later", container, BannerSize.BANNER_SIZE_320x50, callback);
    waitFor(() -> mraidView(container) != null);
    finishPage(mraidView(container));
    waitFor(() -> events.contains("loaded"));
    // A second of looper time with the container hidden still gives only loaded.
    advance(Duration.ofSeconds(1));
    assertEquals("[loaded]", events.toString());

    container.setVisibility(View.VISIBLE);
    // Once the container is visible, one more second is enough for opened to follow loaded.
    advance(Duration.ofSeconds(1));

    assertEquals("[loaded, opened]", events.toString());
  }

  @Test
  public void impressionStillComesWhenTheActivityWasPausedWhileTheAdWasHidden() throws Exception {
    container.setVisibility(View.INVISIBLE);
    BannerAd ad = BannerAdPool.load(activity, "banner-paused", container, BannerSize.BANNER_SIZE_320x50, callback);
    waitFor(() -> mraidView(container) != null);
    finishPage(mraidView(container));
    waitFor(() -> events.contains("loaded"));
    // A pause and resume while the ad is hidden must not cancel the pending visibility check.
    ad.onActivityPaused();
    ad.onActivityResumed();

    container.setVisibility(View.VISIBLE);
    advance(Duration.ofSeconds(1));

    assertEquals("[loaded, opened]", events.toString());
  }

  @Test
  public void withoutCallbackServiceInTheManifestTheAdStaysInert() throws Exception {
    // With CallbackService gone from the package manager, load ends before any request: no
    // callback, no mediation request, and isReady false.
    shadowOf(activity.getPackageManager()).removeService(new ComponentName(activity, CallbackService.class));

    BannerAd ad = BannerAdPool.load(activity, "banner-inert", container, BannerSize.BANNER_SIZE_320x50, callback);
    // The sleep and short advance give a network thread and posted work a chance to run, so the
    // empty checks below are meaningful.
    Thread.sleep(200);
    advance(Duration.ofMillis(10));

    assertFalse(ad.isReady());
    assertTrue(events.isEmpty());
    assertTrue(server.ads.received("mediation").isEmpty());
  }

  @Test
  public void clickIsReportedOpensTheLinkAndTheReturnReloads() throws Exception {
    BannerAd ad = loadShown("banner-click");
    // This first run consumes the reports from the impression, so the count below covers only the
    // click.
    runCallbackService();

    String landing = "http://127.0.0.1:8765/privito/landing?adPlace=banner-click";
    adNavigates(mraidView(container), "mraid://open?url=" + java.net.URLEncoder.encode(landing, "UTF-8"));

    assertTrue(events.contains("clicked"));
    // The link opens as an ACTION_VIEW intent carrying the decoded URL.
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(landing, opened.getDataString());
    // A click yields two reports, which the server records as one click and one track/click.
    assertEquals(2, runCallbackService());
    assertEquals(1, server.ads.received("click").size());
    assertEquals(1, server.ads.received("track/click").size());

    // Returning to the activity after the click reloads the ad, seen as a second mediation
    // request.
    ad.onActivityPaused();
    ad.onActivityResumed();
    waitFor(() -> server.ads.received("mediation").size() == 2);
  }

  @Test
  public void refreshesAfterTheServerIntervalAndHoldsWhilePaused() throws Exception {
    BannerAd ad = loadShown("banner-refresh");
    MRAIDView first = mraidView(container);

    // While paused, 40 seconds of looper time bring no second mediation request; the sleep and
    // extra advance give a started request time to appear.
    ad.onActivityPaused();
    advance(Duration.ofSeconds(40));
    Thread.sleep(200);
    advance(Duration.ofMillis(10));
    assertEquals(1, server.ads.received("mediation").size());

    ad.onActivityResumed();
    // 31 seconds after resuming are enough for the refresh to fetch a new ad and add a new
    // MRAIDView.
    advance(Duration.ofSeconds(31));
    waitFor(() -> server.ads.received("mediation").size() == 2 && mraidView(container) != first);
    finishPage(mraidView(container));
    // Once the new page finishes, the old view is gone, leaving a single child that is not the
    // first one.
    assertEquals(1, container.getChildCount());
    assertNotSame(first, mraidView(container));
  }

  @Test
  public void destroyRemovesTheAdAndTheNextLoadBuildsANewOne() throws Exception {
    BannerAd ad = loadShown("banner-destroy");
    // For a unit id that already has a live ad, the pool returns that same BannerAd.
    assertEquals(ad, BannerAdPool.load(activity, "banner-destroy", container, BannerSize.BANNER_SIZE_320x50, callback));

    // Destroying removes the MRAIDView from the container and drops the ad from the pool, so the
    // next load for the unit builds another.
    ad.onActivityDestroyed();

    assertNull(mraidView(container));
    assertNotSame(ad, BannerAdPool.load(activity, "banner-destroy", container, BannerSize.BANNER_SIZE_320x50, callback));
  }

  @Test
  public void serverErrorFailsWithErrorAndHoldsRequestsWhileDoNotDisturb() throws Exception {
    // failing makes the server answer this unit with an error, which reaches onAdFailed as ERROR.
    server.ads.failing("banner-error");

    BannerAd ad = BannerAdPool.load(activity, "banner-error", container, BannerSize.BANNER_SIZE_320x50, callback);
    waitFor(() -> failStatus != null);
    assertEquals(ResponseStatus.ERROR, failStatus);
    // Both request kinds are counted so the check below shows that reloadAd sent nothing new while
    // requests are held.
    int requests = server.ads.received("mediation").size() + server.ads.received("v4/handshake").size();

    failStatus = null;
    ad.reloadAd();
    // The reload fails again with ERROR, yet the mediation and handshake counts stay the same.
    waitFor(() -> failStatus != null);

    assertEquals(ResponseStatus.ERROR, failStatus);
    assertEquals(requests, server.ads.received("mediation").size() + server.ads.received("v4/handshake").size());
  }

  @Test
  public void failedClientNetworkIsReportedAndTheNextCommandShows() throws Exception {
    // Registering FailingNetwork lets the SDK run failing-net when the server's answer for this
    // unit names it as a client network.
    MediationAdapterRegistry.add(new FailingNetwork());
    server.ads.clientNetwork("banner-waterfall", "failing-net");

    loadShown("banner-waterfall");

    // The mediation request lists registered client adapters under inventory.sdk.clientAdapters,
    // so the server can see failing-net is present.
    JSONObject clientAdapters = server.ads.received("mediation").get(0).json().getJSONObject("inventory").getJSONObject("sdk");
    assertTrue(clientAdapters.getJSONArray("clientAdapters").toString().contains("failing-net"));
    // The client network's failure is reported through CallbackService as reportClientAd with
    // status EMPTY, and the impression recorded afterwards belongs to the server's own network.
    runCallbackService();
    JSONObject report = server.ads.received("reportClientAd").get(0).json();
    assertEquals("failing-net", report.getString("adNetworkId"));
    assertEquals("EMPTY", report.getString("adapterStatus"));
    assertEquals("privito", server.ads.received("impression").get(0).json().getString("adNetworkId"));
  }

  /** A client ad network that never has an ad. */
  static class FailingNetwork implements MediationConfig {
    @Override public List<String> names() { return Collections.singletonList("failing-net"); }
    @Override public String name() { return "failing-net"; }
    /**
     * Always available, so it is offered on every request.
     */
    @Override public boolean available(Context context) { return true; }

    @Override
    public BannerMediationAdapter buildBannerAdAdapter(Activity activity, ViewGroup viewGroup, AdRequestData data,
        final BannerMediationListener listener, MediationLogger logger) {
      return new BannerMediationAdapter() {
        @Override public void registerImpression() {}
        @Override public void onActivityResumed() {}
        @Override public void onActivityPaused() {}
        @Override public void onActivityDestroyed() {}
        @Override public void interruptLoadAd() {}
        @Override public void invalidateAd() {}
        // onStartLoad is reported at once, while the EMPTY failure is posted to the main looper
        // and arrives only when the looper next idles.
        @Override public void loadAd() {
          listener.onStartLoad();
          new Handler(Looper.getMainLooper()).post(() -> listener.onFailedToLoad(AdapterStatus.EMPTY));
        }
      };
    }

    @Override public InterstitialMediationAdapter buildInterstitialAdAdapter(Activity a, AdRequestData d,
        InterstitialMediationListener l, MediationLogger g) throws InvalidConfigurationException {
      // Only banners are exercised, so the other formats throw InvalidConfigurationException.
      throw new InvalidConfigurationException("banners only");
    }

    @Override public VideoMediationAdapter buildVideoAdAdapter(Activity a, AdRequestData d, boolean c,
        VideoMediationListener l, MediationLogger g) throws InvalidConfigurationException {
      throw new InvalidConfigurationException("banners only");
    }

    @Override public NativeMediationAdapter buildNativeAdAdapter(Context c, String p, AdRequestData d, boolean v,
        NativeMediationListener l, MediationLogger g) throws InvalidConfigurationException {
      throw new InvalidConfigurationException("banners only");
    }
  }

  @Test
  public void serverAdCommandIsFetchedThroughGetAd() throws Exception {
    // throughGetAd makes the mediation answer point to a command the SDK must fetch with a
    // separate getAd request.
    server.ads.throughGetAd("banner-getad");

    loadShown("banner-getad");

    JSONObject getAd = server.ads.received("getAd").get(0).json();
    // The getAd request carries the unit id as requestData together with a mediation token.
    assertEquals("banner-getad", getAd.getString("requestData"));
    assertNotNull(getAd.getString("mediationToken"));
  }

  /**
   * BannerAdPool accepts only banner sizes; an interstitial size throws IllegalArgumentException.
   */
  @Test(expected = IllegalArgumentException.class)
  public void rejectsSizesOtherThanBanners() {
    BannerAdPool.load(activity, "banner-size", container, BannerSize.BANNER_SIZE_INTERSTITIAL, callback);
  }
}
