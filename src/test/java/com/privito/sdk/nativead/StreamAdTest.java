/*
 * Robolectric tests for in-feed native ads. showFeed puts a RecyclerView on screen, wraps a
 * ten-row adapter in the stream adapter, starts its load and waits until ads fill the server's
 * positions. The tests then check where the ads sit and how the caller's rows shift. They also
 * check that an ad on screen reports an impression without a click, and that a failed settings
 * request reports onStreamAdLoadFailed and leaves the list as it was. One shared callback records
 * the events as tags.
 */
package com.privito.sdk.nativead;

import static com.privito.sdk.AdServerRule.advance;
import static com.privito.sdk.AdServerRule.runCallbackService;
import static com.privito.sdk.nativead.NativeServerRule.waitLong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privito.sdk.AdServerRule;
import com.privito.sdk.listeners.StreamNativeAdCallback;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.nativead.recyclerview.StreamAdRecyclerAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamAdTest {

  @Rule public final NativeServerRule server = new NativeServerRule();

  private final List<String> events = new ArrayList<>();

  /** The caller's own list: ten rows of text. */
  static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Each row is a bare TextView; the empty anonymous subclass is needed because
      // RecyclerView.ViewHolder is abstract.
      return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
    }
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ((TextView) holder.itemView).setText("row " + position);
    }
    @Override public int getItemCount() {
      return 10;
    }
  }

  private final StreamNativeAdCallback callback = new StreamNativeAdCallback() {
    @Override public void onStreamAdLoadFailed() { events.add("settings failed"); }
    @Override public void onAdLoaded(NativeAd ad) { events.add("loaded"); }
    @Override public void onAdFailed(NativeAd ad, ResponseStatus reason) { events.add("failed " + reason); }
    @Override public void onAdOpened(NativeAd ad) { events.add("opened"); }
    @Override public void onAdClosed(NativeAd ad) { }
    @Override public void onAdClicked(NativeAd ad) { events.add("clicked"); }
    @Override public void onAdCompleted(NativeAd ad) { }
  };

  /**
   * Holder array so the activity lambda can hand the RecyclerView it creates back to the test.
   */
  private final RecyclerView[] list = new RecyclerView[1];

  /** A list on screen with the caller's rows and the unit's in-feed ads, once they are placed. */
  private StreamAdRecyclerAdapter showFeed(String adUnitId) throws Exception {
    Activity activity = AdServerRule.startActivity(a -> {
      list[0] = new RecyclerView(a);
      list[0].setLayoutManager(new LinearLayoutManager(a));
      return list[0];
    });
    final StreamAdRecyclerAdapter adapter = new StreamAdRecyclerAdapter.Builder()
        .setAdapter(new Rows())
        .setAdUnitId(adUnitId)
        .setViewBuilder(ListNativeAdView.BUILDER)
        .setEventCallback(callback)
        .build(activity);
    list[0].setAdapter(adapter);
    adapter.loadAd();
    // The handshake says: ads at 2, then every 5th (7, 12, ...); the pool holds two.
    waitLong(() -> adapter.getItemCount() == 12);
    advance(Duration.ofMillis(100));
    return adapter;
  }

  @Test
  public void inFeedAdsArePlacedAtTheServersPositions() throws Exception {
    StreamAdRecyclerAdapter adapter = showFeed("feed-1");

    // Position 2 holds the first ad, bound as a NativeAdView that carries the server's title for
    // the unit.
    RecyclerView.ViewHolder ad = list[0].findViewHolderForAdapterPosition(2);
    assertTrue(ad.itemView instanceof NativeAdView);
    assertEquals("Native ad feed-1", ((NativeAdView) ad.itemView).getTitleView().getText().toString());
    // Position 7, the second ad, reports a negative view type.
    assertTrue(adapter.getItemViewType(7) < 0);
    // One ad comes before it, so adapter position 3 shows the caller's row 2.
    assertEquals("row 2", ((TextView) list[0].findViewHolderForAdapterPosition(3).itemView).getText().toString());

    ((NativeAdView) ad.itemView).getTitleView().performClick();
    advance(Duration.ofMillis(10));
    assertTrue(events.toString(), events.contains("clicked"));
    assertFalse(events.contains("settings failed"));
    adapter.onActivityDestroyed();
  }

  @Test
  public void inFeedAdOnScreenReportsItsImpressionWithoutAClick() throws Exception {
    StreamAdRecyclerAdapter adapter = showFeed("feed-seen");
    // Two seconds on screen is enough for the visible ad to report that it was opened, as in the
    // single-ad tests.
    advance(Duration.ofSeconds(2));

    assertTrue(events.toString(), events.contains("opened"));
    runCallbackService();
    waitLong(() -> !server.ads.received("impression").isEmpty());
    // Being seen must not count as a click.
    assertEquals(0, server.ads.received("click").size());
    // The pool replaces each viewed ad: no load is left running when the server stops.
    waitLong(() -> Collections.frequency(events, "loaded") == 2 + Collections.frequency(events, "opened"));
    adapter.onActivityDestroyed();
  }

  @Test
  public void feedWhoseSettingsCantBeLoadedSaysSoAndPlacesNoAd() throws Exception {
    // The handshake address answers 404.
    com.privito.sdk.banner.EndpointMap.setHandshakeUrl("http://127.0.0.1:8765/privito/native/none");
    // Here the content is a bare RecyclerView and the adapter is never attached to it; only the
    // load result matters.
    Activity activity = AdServerRule.startActivity(a -> new RecyclerView(a));
    final StreamAdRecyclerAdapter adapter = new StreamAdRecyclerAdapter.Builder()
        .setAdapter(new Rows())
        .setAdUnitId("feed-bad")
        .setViewBuilder(ListNativeAdView.BUILDER)
        .setEventCallback(callback)
        .build(activity);
    adapter.loadAd();
    waitLong(() -> !events.isEmpty());
    assertEquals("[settings failed]", events.toString());
    // With no settings no positions are known, so the count stays at the caller's ten rows.
    assertEquals(10, adapter.getItemCount());
  }
}
