/*
 * Builds a WebView-backed layout that loads ad markup with the bridge script injected, then runs a
 * small state machine of loading, default, expanded, resized and hidden. When a page finishes,
 * onPageLoaded pushes placement, features, sizes, positions and the state into the page, once per
 * load. Navigations from the page pass through shouldOverrideUrlLoading to handleCommand, which
 * dispatches to close, expand, resize or the feature listener. The host must forward onResume,
 * onPause and destroy so that viewability and the web view follow the activity.
 */
package com.privito.sdk.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.privito.sdk.mraid.internal.MRAIDLog;

import java.io.IOException;

/**
 * Shows an MRAID ad (HTML with the mraid.js bridge) in an {@link MRAIDWebView}. The ad's calls
 * arrive as mraid:// navigations and go to the two listeners; the ad learns its state, sizes and
 * the supported features from here. Any other link the ad follows opens through the browser
 * feature.
 */
public class MRAIDView extends RelativeLayout {

    private static final String TAG = "MRAIDView";
    private static final String MRAID_JS_ASSET = "privito_mraid.js";

    /**
     * These values are what the ad is told. Every change after construction goes through setState,
     * so the page hears of it.
     */
    static final int STATE_LOADING = 0;
    static final int STATE_DEFAULT = 1;
    static final int STATE_EXPANDED = 2;
    static final int STATE_RESIZED = 3;
    static final int STATE_HIDDEN = 4;

    public static class Size {
        public int width;
        public int height;
    }

    private final MRAIDWebView webView;
    private final MRAIDNativeFeatureListener nativeFeatureListener;
    private final MRAIDViewListener listener;
    private final boolean isInterstitial;
    private final String baseUrl;
    /**
     * Bound to the main looper. The background fetch in expand posts its result here, and destroy
     * drops anything still pending.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private int state = STATE_LOADING;
    /**
     * Stops a page that reports finished more than once from being set up twice. expand clears it
     * before loading new content.
     */
    private boolean isPageFinished;

    @SuppressLint("SetJavaScriptEnabled")
    public MRAIDView(Context context, String baseUrl, String data,
                     MRAIDNativeFeatureListener nativeFeatureListener,
                     MRAIDViewListener listener,
                     boolean isInterstitial) {
        super(context);
        this.baseUrl = baseUrl;
        this.nativeFeatureListener = nativeFeatureListener;
        this.listener = listener;
        this.isInterstitial = isInterstitial;

        webView = new MRAIDWebView(context);
        // Needed both for the injected bridge script and for the ad's own scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollContainer(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebChromeClient(new MRAIDWebChromeClient());
        // Routes every navigation of the page through MRAIDWebViewClient, which is how the ad's
        // commands reach this view.
        webView.setWebViewClient(new MRAIDWebViewClient());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Loading starts in the constructor, so both listeners are already set when the page
        // finishes.
        loadContent(data);
    }

    private void loadContent(String data) {
        // Relative URLs in the ad resolve against baseUrl. No history URL is kept.
        webView.loadDataWithBaseURL(baseUrl, withMraidScript(data), "text/html", "UTF-8", null);
    }

    /**
     * Puts mraid.js in front of the ad's markup, so the bridge exists before the ad's scripts run.
     */
    private String withMraidScript(String data) {
        String script;
        try {
            script = AssetsUtils.read(getContext(), MRAID_JS_ASSET);
        } catch (IOException e) {
            MRAIDLog.e(TAG, "mraid.js not found: " + e.getMessage());
            // If the asset is missing, the ad still loads, but the script tag is empty and the
            // page has no bridge.
            script = "";
        }
        final String tag = "<script>" + script + "</script>";
        // Null markup becomes empty. Empty markup has no head tag, so it takes the wrapping branch
        // below.
        final String html = data == null ? "" : data;
        // The lowercased copy is used only for the search, so "<HEAD>" matches too. Only a bare
        // "<head>" with no attributes is found.
        final int head = html.toLowerCase().indexOf("<head>");
        if (head >= 0) {
            // 6 is the length of "<head>". For "<html><head><title>", head is 6, so the result is
            // "<html><head>", then the script, then "<title>".
            return html.substring(0, head + 6) + tag + html.substring(head + 6);
        }
        // Markup without a head tag, such as a fragment, is wrapped in a full page with a
        // device-width viewport and zero margins.
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">"
                + tag + "</head><body style=\"margin:0;padding:0\">" + html + "</body></html>";
    }

    public void onResume() {
        WebViewUtils.onResume(webView);
        // isShown is true only when this view and all its ancestors are visible.
        webView.notifyViewableChange(isShown());
    }

    public void onPause() {
        // Viewability is reported before the web view is paused, which is the reverse of the order
        // in onResume.
        webView.notifyViewableChange(false);
        WebViewUtils.onPause(webView, false);
    }

    public void destroy() {
        // Drops a pending expand result before the web view is destroyed.
        handler.removeCallbacksAndMessages(null);
        webView.destroy();
    }

    /* Native -> ad */

    private void onPageLoaded() {
        if (isPageFinished) {
            return;
        }
        isPageFinished = true;
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Placement, features, sizes and positions all go out before notifyReady, so an ad that
        // reacts to ready already has them.
        webView.notifyPlacementType(isInterstitial);
        webView.notifySupportedServices();
        final Size screenSize = new Size();
        // The sizes are in pixels, and the max size sent is the full screen size.
        screenSize.width = metrics.widthPixels;
        screenSize.height = metrics.heightPixels;
        webView.notifyScreenSize(screenSize, metrics);
        webView.notifyMaxSize(screenSize, metrics);
        // At load, the default and current positions are the same rectangle.
        final Rect position = getPosition();
        webView.notifyDefaultPosition(position, metrics);
        webView.notifyCurrentPosition(position, metrics);
        // On the first load, an inline ad goes from LOADING to DEFAULT and an interstitial goes to
        // EXPANDED. On a reload after expand, the state is already EXPANDED and is only sent
        // again.
        final boolean firstLoad = state == STATE_LOADING;
        setState(firstLoad ? (isInterstitial ? STATE_EXPANDED : STATE_DEFAULT) : state);
        webView.notifyReady();
        webView.notifyViewableChange(isShown());
        // The listener hears about loading only on the first load. An interstitial also gets an
        // expand callback at once.
        if (firstLoad && listener != null) {
            listener.mraidViewLoaded(this);
            if (isInterstitial) {
                listener.mraidViewExpand(this);
            }
        }
    }

    private Rect getPosition() {
        final int[] location = new int[2];
        getLocationOnScreen(location);
        // The rectangle takes its left and top from the screen and adds the current width and
        // height. Before layout, the width and height are 0.
        return new Rect(location[0], location[1], location[0] + getWidth(), location[1] + getHeight());
    }

    private void setState(int state) {
        this.state = state;
        // Keeps the field and the page in step. Every state change is pushed to the ad.
        webView.notifyStateChange(state);
    }

    /* Ad -> native */

    void handleCommand(Uri uri) {
        final String command = uri.getHost();
        MRAIDLog.d(TAG, "command " + command + " " + uri.getQuery());
        if ("open".equals(command)) {
            open(uri.getQueryParameter("url"));
        } else if ("close".equals(command)) {
            close();
        } else if ("expand".equals(command)) {
            expand(uri.getQueryParameter("url"));
        } else if ("resize".equals(command)) {
            // A missing or malformed number becomes 0.
            resize(parseInt(uri, "width"), parseInt(uri, "height"), parseInt(uri, "offsetX"), parseInt(uri, "offsetY"));
        } else if ("playVideo".equals(command)) {
            if (nativeFeatureListener != null) nativeFeatureListener.mraidNativeFeaturePlayVideo(uri.getQueryParameter("url"));
        } else if ("storePicture".equals(command)) {
            if (nativeFeatureListener != null) nativeFeatureListener.mraidNativeFeatureStorePicture(uri.getQueryParameter("url"));
        } else if ("createCalendarEvent".equals(command)) {
            if (nativeFeatureListener != null) nativeFeatureListener.mraidNativeFeatureCreateCalendarEvent(uri.getQueryParameter("eventJSON"));
        } else {
            MRAIDLog.d(TAG, "ignored command " + command);
        }
    }

    private static int parseInt(Uri uri, String name) {
        try {
            // Integer.parseInt throws NumberFormatException for null too. So "width=320" gives
            // 320, while "width=abc" or no width at all gives 0.
            return Integer.parseInt(uri.getQueryParameter(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void open(String url) {
        // A null or empty URL is ignored, as is a missing feature listener.
        if (!TextUtils.isEmpty(url) && nativeFeatureListener != null) {
            nativeFeatureListener.mraidNativeFeatureOpenBrowser(url);
        }
    }

    private void close() {
        // There is nothing to close while the ad is loading or already hidden.
        if (state == STATE_LOADING || state == STATE_HIDDEN) {
            return;
        }
        // && binds before ||. An expanded inline ad or a resized ad returns to DEFAULT. A default
        // inline ad, or an interstitial (which sits in EXPANDED), becomes HIDDEN and is set GONE.
        if (state == STATE_EXPANDED && !isInterstitial || state == STATE_RESIZED) {
            setState(STATE_DEFAULT);
        } else {
            setState(STATE_HIDDEN);
            setVisibility(View.GONE);
        }
        // The listener is told in both cases.
        if (listener != null) {
            listener.mraidViewClose(this);
        }
    }

    /**
     * An inline ad grows to full size; with a URL, the page at it replaces the ad's content.
     */
    private void expand(final String url) {
        // && binds before ||. The command is ignored for an interstitial, or when the state is
        // neither DEFAULT nor RESIZED.
        if (isInterstitial || state != STATE_DEFAULT && state != STATE_RESIZED) {
            return;
        }
        if (!TextUtils.isEmpty(url)) {
            // The page is fetched off the main thread. Only the result returns to it, through the
            // handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String content = UrlUtils.fetch(getContext(), url);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped when the fetch gave nothing, or when the web view was
                            // destroyed while the fetch ran.
                            if (!TextUtils.isEmpty(content) && !webView.isDestroyed()) {
                                // Cleared so onPageLoaded runs again for the new page. The state
                                // is already EXPANDED, so that run does not count as a first load.
                                isPageFinished = false;
                                loadContent(content);
                            }
                        }
                    });
                }
            }, "Privito_MRAID_Expand").start();
        }
        // The state and callback change at once, without waiting for any fetched page.
        setState(STATE_EXPANDED);
        if (listener != null) {
            listener.mraidViewExpand(this);
        }
    }

    private void resize(int width, int height, int offsetX, int offsetY) {
        // Only an inline ad in DEFAULT or RESIZED can resize.
        if (isInterstitial || state == STATE_LOADING || state == STATE_HIDDEN || state == STATE_EXPANDED) {
            return;
        }
        // The state changes only if the listener accepts. With no listener, a resize never
        // happens.
        if (listener != null && listener.mraidViewResize(this, width, height, offsetX, offsetY)) {
            setState(STATE_RESIZED);
        }
    }

    private class MRAIDWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // May fire more than once for one page. isPageFinished in onPageLoaded absorbs the
            // repeats.
            onPageLoaded();
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final Uri uri = Uri.parse(url);
            final String scheme = uri.getScheme();
            // Dispatches on the URL scheme: mraid commands, phone calls and SMS each have their
            // own path.
            if ("mraid".equals(scheme)) {
                handleCommand(uri);
            } else if ("tel".equals(scheme)) {
                if (nativeFeatureListener != null) nativeFeatureListener.mraidNativeFeatureCallTel(url);
            } else if ("sms".equals(scheme)) {
                if (nativeFeatureListener != null) nativeFeatureListener.mraidNativeFeatureSendSms(url);
            } else {
                // Any other scheme, http and https included, goes to the browser feature, which
                // drops empty URLs.
                open(url);
            }
            // Always true, so the web view never navigates by itself, and every link the ad
            // follows is handled here.
            return true;
        }
    }
}
