/*
 * Native ad tests against NativeServerRule, whose server.ads side answers mediation and records
 * impressions, clicks and callbacks, while server.natives serves images, video, templates and
 * tracking. Each test loads through a pool with a callback that appends event names to events and
 * polls with waitLong. It attaches or renders the views, steps the clock with advance so
 * impressions and clicks register, and asserts the requests the server saw. Failures are logged as
 * "failed " plus the status, so a test can match the reason exactly.
 */
package com.privito.sdk.nativead;

import static com.privito.sdk.AdServerRule.advance;
import static com.privito.sdk.AdServerRule.runCallbackService;
import static com.privito.sdk.nativead.NativeServerRule.waitLong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.privito.sdk.AdServerRule;
import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.LayoutTemplate;
import com.privito.sdk.banner.TemplateCache;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.listeners.NativeAdCallback;
import com.privito.sdk.listeners.NativeAssetsAdCallback;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.nativead.model.NativeAssets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

  @Rule public final NativeServerRule server = new NativeServerRule();

  private Activity activity;
  private FrameLayout container;
  private final List<String> events = new ArrayList<>();

  private final NativeAdCallback callback = new NativeAdCallback() {
    @Override public void onAdLoaded(NativeAd ad) { events.add("loaded"); }
    @Override public void onAdFailed(NativeAd ad, ResponseStatus reason) { events.add("failed " + reason); }
    @Override public void onAdOpened(NativeAd ad) { events.add("opened"); }
    @Override public void onAdClosed(NativeAd ad) { events.add("closed"); }
    @Override public void onAdClicked(NativeAd ad) { events.add("clicked"); }
    @Override public void onAdCompleted(NativeAd ad) { events.add("completed"); }
  };

  @Before
  public void setUp() {
    // Keeps the content FrameLayout so tests can attach ad views to it.
    activity = AdServerRule.startActivity(a -> {
      container = new FrameLayout(a);
      return container;
    });
  }

  @Test
  public void nativeAdRendersIntoEachTemplateAndReportsImpressionAndClick() throws Exception {
    // The list index picks the unit name, so native-0 to native-2 use built-in templates and
    // native-3 uses the dynamic one fetched from the server.
    List<NativeAdView.Builder> templates = Arrays.asList(FeedNativeAdView.BUILDER, GridNativeAdView.BUILDER,
        ListNativeAdView.BUILDER, DynamicNativeAdView.BUILDER);
    for (int i = 0; i < templates.size(); i++) {
      String unit = "native-" + i;
      events.clear();
      NativeAd ad = NativeAdPool.load(activity, unit, new NativeAdConfig.Builder().setAdViewBuilder(templates.get(i)), callback);
      waitLong(() -> events.contains("loaded"));
      // The ad is resumed and its view attached to the container before renderAdView, so the
      // rendered view is on screen.
      ad.onActivityResumed();
      container.removeAllViews();
      container.addView(ad.getAdView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      NativeAdView view = ad.renderAdView();
      assertNotNull(unit, view);
      TextView title = view.getTitleView();
      // The server titles each ad "Native ad " plus its unit and sets the call to action to
      // "Install".
      assertEquals("Native ad " + unit, title.getText().toString());
      assertEquals("Install", view.getCallToActionView().getText().toString());
      // Not every template has an icon or rating view, so these are only checked when present; 4.5
      // is the server's starRating value.
      if (view.getIconView() != null) {
        assertNotNull(unit + " icon", view.getIconView().getDrawable());
      }
      if (view.getStarRatingView() != null) {
        assertEquals(4.5f, view.getStarRatingView().getRating(), 0.01f);
      }

      // Two seconds of visible time must be enough for the impression, reported as "opened".
      advance(Duration.ofSeconds(2));
      assertTrue(unit + " " + events, events.contains("opened"));

      view.getCallToActionView().performClick();
      // A short clock step lets the click be handled before "clicked" is checked.
      advance(Duration.ofMillis(10));
      assertTrue(unit + " " + events, events.contains("clicked"));
      // Sends the queued callbacks, then waits until the click request reaches the server.
      runCallbackService();
      waitLong(() -> server.ads.received("click").size() > 0);
    }
    // One impression for each of the four templates.
    assertEquals(4, server.ads.received("impression").size());
    // The dynamic template came from the server once and was kept.
    assertEquals(1, server.natives.received("/template").size());

    // Once expired, it is asked for with its ETag; the not-modified answer renews the kept copy.
    // (The stand-in's server spells the header "Etag", so the ETag is put in here.)
    LayoutTemplate expired = TemplateCache.load(activity, "native-3").builder()
        .setETag("\"template-1\"").setExpiration(0L).build();
    // Expiration 0 marks the copy expired; it is put both in the template cache and in the unit's
    // storage so the next load has to revalidate it.
    TemplateCache.save(activity, "native-3", expired);
    AdUnitStorage.getInstance("native-3", AdType.NATIVE).setDynamicLayoutTemplate(expired);
    events.clear();
    NativeAdPool.load(activity, "native-3", new NativeAdConfig.Builder().setAdViewBuilder(DynamicNativeAdView.BUILDER), callback);
    waitLong(() -> events.contains("loaded"));
    // The server answers a request carrying If-None-Match "template-1" with 304, and after that
    // the cached template must be usable again.
    assertEquals(2, server.natives.received("/template").size());
    assertTrue(TemplateCache.load(activity, "native-3").isUsable());
  }

  @Test
  public void nativeAdVideoPlaysInItsMediaViewAndReportsCompletion() throws Exception {
    // This unit's ads carry a VAST video pointing at /video/native-video.mp4.
    server.natives.withVideo("native-video");
    NativeAd ad = NativeAdPool.load(activity, "native-video",
        new NativeAdConfig.Builder().setAdViewBuilder(FeedNativeAdView.BUILDER), callback);
    waitLong(() -> events.contains("loaded"));
    // The video is cached while the ad loads; the player takes the cached file or the remote one.
    String remote = stubs.server.PrivitoNativePart.BASE + "/video/native-video.mp4";
    waitLong(() -> new com.privito.sdk.utils.MediaStorage(activity).getCachedUrl(remote) != null);
    // The player may open either the remote URL or the cached file, so both get 5000 ms of media
    // info, or playback could not be simulated.
    for (String uri : new String[]{remote, new com.privito.sdk.utils.MediaStorage(activity).getCachedUrl(remote)}) {
      org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
          org.robolectric.shadows.util.DataSource.toDataSource(activity, android.net.Uri.parse(uri)),
          new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5_000, 0));
    }
    container.addView(ad.getAdView());
    ad.onActivityResumed();
    NativeAdView view = ad.renderAdView();
    // A video ad renders the VAST native view inside its media view.
    assertNotNull(view.findViewById(com.privito.sdk.R.id.amp_vast_native_view));
    advance(Duration.ofMillis(500));
    assertTrue(events.toString(), events.contains("opened"));
    // Six more seconds pass the 5-second media length, so playback completes.
    advance(Duration.ofSeconds(6));
    assertTrue(events.toString(), events.contains("completed"));
    runCallbackService();
    // Completion must reach both servers once: videoCompleted as a callback and /track/complete
    // from the VAST tracking.
    waitLong(() -> server.ads.received("videoCompleted").size() == 1
        && server.natives.received("/track/complete").size() == 1);
  }

  @Test
  public void nativeAdWithoutFillFails() throws Exception {
    server.ads.withoutFill("native-empty");
    NativeAdPool.load(activity, "native-empty", new NativeAdConfig.Builder().setAdViewBuilder(FeedNativeAdView.BUILDER), callback);
    waitLong(() -> !events.isEmpty());
    // No fill yields exactly one event, the EMPTY failure, and no loaded event.
    assertEquals(Arrays.asList("failed EMPTY"), events);
  }

  @Test
  public void nativeAssetsBindToTheCallersViews() throws Exception {
    // One-slot array so the anonymous callback can hand the loaded assets back to the test.
    final NativeAssets[] loaded = new NativeAssets[1];
    NativeAssetsAdCallback assetsCallback = new NativeAssetsAdCallback() {
      @Override public void onAdLoaded(NativeAssetsAd ad, NativeAssets assets) { loaded[0] = assets; events.add("loaded"); }
      @Override public void onAdFailed(NativeAssetsAd ad, ResponseStatus reason) { events.add("failed " + reason); }
      @Override public void onAdClicked(NativeAssetsAd ad) { events.add("clicked"); }
      @Override public void onAdOpened(NativeAssetsAd ad) { events.add("opened"); }
    };
    NativeAssetsAd ad = NativeAssetsAdPool.load(activity, "assets-1",
        new NativeAssetsConfig.Builder().setLoadImage(false), assetsCallback);
    waitLong(() -> !events.isEmpty());
    assertEquals("loaded", events.get(0));
    NativeAssets assets = loaded[0];
    assertNotNull(assets.getIcon());
    assertNull("the config switched the image off", assets.getImage());
    assertEquals(Double.valueOf(4.5), assets.getStarRating());

    FrameLayout mine = new FrameLayout(activity);
    TextView title = new TextView(activity);
    title.setText(assets.getTitle());
    ImageView choice = new ImageView(activity);
    mine.addView(title);
    mine.addView(choice);
    container.addView(mine);
    // The caller's own layout is registered: the whole layout for the impression, the title for
    // clicks and the image view for the ad choices link.
    ad.registerViewForImpression(mine);
    ad.registerViewsForClick(Arrays.<View>asList(title));
    ad.registerAdChoiceViewForClick(choice);
    advance(Duration.ofSeconds(2));
    assertTrue(events.toString(), events.contains("opened"));
    title.performClick();
    advance(Duration.ofMillis(10));
    assertTrue(events.contains("clicked"));
    assertEquals("Native ad assets-1", title.getText().toString());
    choice.performClick();
    // Clicking the ad choices view must not produce an ERROR failure.
    assertFalse(events.contains("failed ERROR"));

    // A different config is another ad: the pooled one is not handed out for it.
    NativeAssetsAd other = NativeAssetsAdPool.load(activity, "assets-1", null, assetsCallback);
    assertFalse(other == ad);
  }
}
