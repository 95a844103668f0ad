/*
 * Creates a web view for one display ad, loads its HTML, adds it to the given container at the
 * ad's size and returns it so the caller can drive or destroy it. Every navigation the page
 * attempts is handed to an outside app instead, and the listener hears of it only when such an app
 * was started.
 */
package com.nornera.android.ads.private_;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.nornera.android.ads.views.NorneRaWebView;

/**
 * Shows a display ad's HTML in a NorneRaWebView sized to the ad; a link the user follows opens
 * outside the app.
 */
public final class HtmlAdView {

  public interface ClickListener {
    void onLeftApplication();
  }

  private HtmlAdView() {
  }

  /**
   * @return The web view showing the ad, added to the container.
   */
  public static NorneRaWebView show(ViewGroup container, DisplayAdvertisement ad, final ClickListener clickListener) {
    final Context context = container.getContext();
    NorneRaWebView webView = new NorneRaWebView(context);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every URL is opened with ACTION_VIEW in a new task, since the container's context need
        // not be an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
          context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          // Returning true keeps the web view on the ad even when no app can open the link; the
          // listener is not told.
          return true;
        }
        clickListener.onLeftApplication();
        return true;
      }
    });
    // The click URL is the base, so relative links and resources in the HTML resolve against it.
    webView.loadDataWithBaseURL(ad.getClickUrl(), ad.getHtml(), "text/html", "UTF-8", null);
    container.addView(webView, new FrameLayout.LayoutParams(dp(context, ad.getWidth()), dp(context, ad.getHeight())));
    return webView;
  }

  private static int dp(Context context, int size) {
    // A size of 0 or less, as when the ad gave none, fills the container on that axis; otherwise
    // dips are scaled by density, so 320 dips at a density of 2.0 become 640 pixels.
    if (size <= 0) {
      return ViewGroup.LayoutParams.MATCH_PARENT;
    }
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
        context.getResources().getDisplayMetrics()));
  }
}
