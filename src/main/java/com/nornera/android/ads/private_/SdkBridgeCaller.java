/*
 * Tells the page in an ad web view that a native call has finished, by running
 * window.sdkBridge.nativeCallComplete(); in that view.
 */
package com.nornera.android.ads.private_;

import com.nornera.android.ads.views.NorneRaWebView;

public class SdkBridgeCaller {

  public static void notifyNativeCallComplete(NorneRaWebView view) {
    evaluateJs(view, String.format("%s.%s();",
                                   "window.sdkBridge",
                                   "nativeCallComplete"));
  }

  private static boolean evaluateJs(NorneRaWebView view, String script) {
    return view.executeJavascript(script);
  }
}
