/*
 * Checks that the SDK's Logger forwards events to the /logs endpoint once an ad unit's handshake
 * has set it up. A native ad is loaded only to get that handshake. Three events of rising level
 * are then logged, and the test polls until two matching events have arrived before checking their
 * level, service and metadata. sent filters every received batch by message prefix and keeps the
 * events in the order the batches came in.
 */
package com.privito.sdk.logger;

import static com.privito.sdk.nativead.NativeServerRule.waitLong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.FrameLayout;

import com.privito.sdk.AdServerRule;
import com.privito.sdk.nativead.FeedNativeAdView;
import com.privito.sdk.nativead.NativeAd;
import com.privito.sdk.nativead.NativeAdConfig;
import com.privito.sdk.nativead.NativeAdPool;
import com.privito.sdk.nativead.NativeServerRule;
import com.privito.sdk.listeners.NativeAdCallback;
import com.privito.sdk.mediation.ResponseStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.PrivitoNativePart;

@RunWith(RobolectricTestRunner.class)
public class RemoteLoggerTest {

  @Rule public final NativeServerRule server = new NativeServerRule();

  /** The events the stand-in got whose message starts with the prefix. */
  private List<JSONObject> sent(String prefix) throws Exception {
    // Each /logs request body is a JSON array of events. The prefix drops events the SDK logged
    // for itself, and an event without a message field throws JSONException.
    List<JSONObject> result = new ArrayList<>();
    for (PrivitoNativePart.Received batch : server.natives.received("/logs")) {
      JSONArray events = new JSONArray(batch.body);
      for (int i = 0; i < events.length(); i++) {
        if (events.getJSONObject(i).getString("message").startsWith(prefix)) {
          result.add(events.getJSONObject(i));
        }
      }
    }
    return result;
  }

  @Test
  public void logEventsAtTheHandshakesLevelGoToTheServerInBatches() throws Exception {
    Activity activity = AdServerRule.startActivity(a -> new FrameLayout(a));
    // A one-element array lets the anonymous callback set a flag the test can read; only
    // onAdLoaded matters here.
    final boolean[] loaded = new boolean[1];
    // Any native ad unit's handshake carries the REMOTE_LOGGER settings (WARN, batches of 2).
    NativeAdPool.load(activity, "logged-1", new NativeAdConfig.Builder().setAdViewBuilder(FeedNativeAdView.BUILDER),
        new NativeAdCallback() {
          @Override public void onAdLoaded(NativeAd ad) { loaded[0] = true; }
          @Override public void onAdFailed(NativeAd ad, ResponseStatus reason) { }
          @Override public void onAdOpened(NativeAd ad) { }
          @Override public void onAdClosed(NativeAd ad) { }
          @Override public void onAdClicked(NativeAd ad) { }
          @Override public void onAdCompleted(NativeAd ad) { }
        });
    // Nothing is logged until the ad has loaded, so the handshake's settings are in place first.
    waitLong(() -> loaded[0]);

    // Info is below WARN and must not be sent. The wait needs exactly two matching events, so a
    // third one would keep it from being met.
    Logger.info("remote-test info");
    // The arguments after the message are key and value pairs, which end up under meta, as the
    // screen check shows.
    Logger.warn("remote-test warn", "screen", "feed");
    Logger.error("remote-test error", new IllegalStateException("boom"));
    waitLong(() -> sent("remote-test").size() == 2);

    List<JSONObject> events = sent("remote-test");
    assertEquals("WARN", events.get(0).getString("level"));
    assertEquals("ANDROID", events.get(0).getString("service"));
    assertEquals("feed", events.get(0).getJSONObject("meta").getString("screen"));
    assertEquals("ERROR", events.get(1).getString("level"));
    // optString gives an empty string for a missing key, so the assertion fails only when the
    // error event's meta has neither a stacktrace nor an exception entry.
    assertFalse(events.get(1).getJSONObject("meta").optString("stacktrace").isEmpty()
        && events.get(1).getJSONObject("meta").optString("exception").isEmpty());
  }
}
