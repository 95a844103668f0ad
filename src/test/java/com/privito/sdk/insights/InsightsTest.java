/*
 * Tests the insights collector against the insights side of the native server, whose config
 * enables two signal keys and hands out an RSA public key. One test drives activity lifecycle
 * calls, waits until the fetched config and the first signal are stored, then pauses to trigger an
 * encrypted upload and checks the decrypted signals. The other test checks that merging in a
 * fetched config without signals clears the stored metrics.
 */
package com.privito.sdk.insights;

import static com.privito.sdk.AdServerRule.advance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.privito.sdk.AdServerRule;
import com.privito.sdk.nativead.NativeServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.PrivitoNativePart;

@RunWith(RobolectricTestRunner.class)
public class InsightsTest {

  @Rule public final NativeServerRule server = new NativeServerRule();

  /**
   * Polls up to 30 s of wall time, stepping the Robolectric clock 10 ms and sleeping 20 ms each
   * turn so background work can make progress, then still defers to NativeServerRule.waitLong.
   */
  private static void waitLong(java.util.concurrent.Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 30_000;
    while (!condition.call() && System.currentTimeMillis() < end) {
      advance(Duration.ofMillis(10));
      Thread.sleep(20);
    }
    NativeServerRule.waitLong(condition);
  }

  @Test
  public void lifecycleSignalsAreCollectedEncryptedAndUploaded() throws Exception {
    Activity activity = AdServerRule.startActivity(a -> new FrameLayout(a));
    Insights insights = Insights.getInstance();
    // Points the config fetch at the local server's insights config path.
    insights.updateConfig(b -> b.setEndpoint(PrivitoNativePart.BASE + "/insights/config"));

    insights.onActivityResumed(activity);
    // The visitor id is looked up first (the advertising id stand-in may take a while); the first
    // key's expiry counts from when its config is stored, so wait until the resume signal is in.
    waitLong(() -> {
      Configuration stored = ConfigurationStore.load(activity);
      // A positive sample byte count on the stored key means the resume signal has been collected
      // under it.
      return stored.encryptionKey != null && stored.encryptionKey.signalSampleBytes > 0;
    });
    // The config must have been fetched exactly once.
    assertEquals(1, server.natives.received("/insights/config").size());
    advance(Duration.ofSeconds(1));
    // The first key has expired by now: the next signal rotates it and uploads what it holds.
    insights.onActivityPaused(activity);
    waitLong(() -> !server.natives.uploadedSignals().isEmpty());

    List<String> keys = new ArrayList<>();
    // Each upload is stored by the server already decrypted into a JSON array of signals; every
    // one must carry value true and a datetime starting yyyy-mm-ddT.
    for (String upload : server.natives.uploadedSignals()) {
      JSONArray signals = new JSONArray(upload);
      for (int i = 0; i < signals.length(); i++) {
        JSONObject signal = signals.getJSONObject(i);
        keys.add(signal.getString("key"));
        assertEquals(true, signal.get("value"));
        assertTrue(signal.getString("datetime"), signal.getString("datetime").matches("\\d{4}-\\d\\d-\\d\\dT.*"));
      }
    }
    // One of the two keys the server's config enables must be among the uploaded signals.
    assertTrue(keys.toString(), keys.contains("68C60C9D9DF61B17438427D45879201A"));
    assertEquals("Privito-Visitor-Id sent", 1, server.natives.received("/insights/upload").size());
  }

  @Test
  public void aFetchedConfigurationWithoutSignalsLeavesNoneStored() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    JSONArray signals = new JSONArray().put(new JSONObject().put("key", "68C60C9D9DF61B17438427D45879201A").put("state", "ENABLED"));
    // Stores a config enabling one signal, which loads back as one metric.
    ConfigurationStore.save(context, new Configuration.ConfigurationBuilder(new JSONObject().put("signals", signals)).build());
    Configuration stored = ConfigurationStore.load(context);
    assertEquals(1, stored.metrics.size());

    // Merging in a fetched config that has no signals must leave the stored config with no metrics
    // at all.
    ConfigurationStore.save(context, ConfigJob.mergeConfig(stored, new Configuration.ConfigurationBuilder(new JSONObject()).build()));
    assertTrue(ConfigurationStore.load(context).metrics.isEmpty());
  }
}
