/*
 * Checks that AdCapabilities builds one map covering every MraidFeature and keeps it for the web
 * view, and that bridge calls and JavaScript run through the web view only until it is destroyed.
 */
package com.nornera.android.ads.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.nornera.android.ads.views.NorneRaWebView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdCapabilitiesTest {

  @Test
  public void capabilitiesAreCheckedOnceAndBridgeCallsReachThePage() {
    // With neither an activity nor a web view there is nothing to check, and the result is null.
    assertNull(AdCapabilities.getCapabilities(null, null));
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    NorneRaWebView webView = new NorneRaWebView(activity);
    activity.setContentView(webView);

    HashMap<MraidFeature, Boolean> capabilities = AdCapabilities.getCapabilities(activity, webView);
    assertEquals(MraidFeature.values().length, capabilities.size());
    // Nothing handles tel:, sms: or new calendar events here, and the window is not accelerated.
    assertFalse(capabilities.get(MraidFeature.TEL));
    assertFalse(capabilities.get(MraidFeature.SMS));
    assertFalse(capabilities.get(MraidFeature.CALENDAR));
    assertFalse(capabilities.get(MraidFeature.VPAID));
    // The same map comes back even without an activity, so the first result is kept for this web
    // view.
    assertSame(capabilities, AdCapabilities.getCapabilities(null, webView));

    SdkBridgeCaller.notifyNativeCallComplete(webView);
    // The shadow records the last script handed to the web view, which shows the exact bridge
    // call.
    assertEquals("window.sdkBridge.nativeCallComplete();", shadowOf(webView).getLastEvaluatedJavascript());
    webView.destroy();
    // Once destroyed, the web view's executeJavascript returns false.
    assertFalse(webView.executeJavascript("1"));
  }
}
