/*
 * Hosts MRAID ad content and pushes container state into the page's mraid JavaScript object. Each
 * notify method builds one JavaScript call string and passes it to injectJavaScript, which drops
 * the call once the view is destroyed. Pixel sizes and positions are converted to
 * density-independent units by px2dip before being sent, so the page sees the same numbers on any
 * screen density.
 */
package com.privito.sdk.mraid;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebView;

public class MRAIDWebView extends WebView {

    /**
     * Set by destroy and checked before every injection; never reset.
     */
    private boolean isDestroyed;

    public MRAIDWebView(Context context) {
        super(context);
    }

    public MRAIDWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MRAIDWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MRAIDWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public MRAIDWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    /**
     * Integer division truncates: 300 px at 480 dpi gives 300*160/480 = 100, and 301 px also gives
     * 100. Multiplying first keeps small values from being rounded to zero early.
     */
    private static int px2dip(int pixels, DisplayMetrics displayMetrics) {
        return pixels * DisplayMetrics.DENSITY_DEFAULT / displayMetrics.densityDpi;
    }

    @SuppressWarnings("deprecation")
    void injectJavaScript(String javascript) {
        // An empty script or a destroyed view makes the call a no-op, so notify methods may be
        // called late without error.
        if (TextUtils.isEmpty(javascript) || isDestroyed())
            return;

        // Above KITKAT evaluateJavascript runs the script without a navigation; older levels fall
        // back to a javascript: URL.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(javascript, null);
        } else {
            loadUrl("javascript:" + javascript);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // The flag is set after the platform destroy so later notify calls are skipped; the view
        // is then detached from its parent and its children removed.
        isDestroyed = true;
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);
        removeAllViews();
    }

    public boolean isDestroyed() {
        return isDestroyed;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // mraid methods

    void notifyReady() {
        injectJavaScript("mraid.fireReadyEvent();");
    }

    void notifyStateChange(int state) {
        // The state index picks the name: 0 loading, 1 default, 2 expanded, 3 resized, 4 hidden.
        String[] states = {"loading", "default", "expanded", "resized", "hidden"};
        injectJavaScript("mraid.fireStateChangeEvent('" + states[state] + "');");
    }

    void notifyViewableChange(boolean viewable) {
        // The boolean is concatenated as true or false, which is a valid JavaScript literal.
        injectJavaScript("mraid.fireViewableChangeEvent(" + viewable + ");");
    }

    void notifyCurrentPosition(Rect currentPosition, DisplayMetrics displayMetrics) {
        int left = px2dip(currentPosition.left, displayMetrics);
        int top = px2dip(currentPosition.top, displayMetrics);
        int width = px2dip(currentPosition.width(), displayMetrics);
        int height = px2dip(currentPosition.height(), displayMetrics);
        // Example: a Rect from (0,100) to (720,400) at 320 dpi becomes
        // setCurrentPosition(0,50,360,150).
        injectJavaScript("mraid.setCurrentPosition(" + left + "," + top + "," + width + "," + height + ");");
    }

    void notifyDefaultPosition(Rect defaultPosition, DisplayMetrics displayMetrics) {
        int left = px2dip(defaultPosition.left, displayMetrics);
        int top = px2dip(defaultPosition.top, displayMetrics);
        int width = px2dip(defaultPosition.width(), displayMetrics);
        int height = px2dip(defaultPosition.height(), displayMetrics);
        injectJavaScript("mraid.setDefaultPosition(" + left + "," + top + "," + width + "," + height + ");");
    }

    void notifyMaxSize(MRAIDView.Size maxSize, DisplayMetrics displayMetrics) {
        int width = px2dip(maxSize.width, displayMetrics);
        int height = px2dip(maxSize.height, displayMetrics);
        injectJavaScript("mraid.setMaxSize(" + width + "," + height + ");");
    }

    void notifyScreenSize(MRAIDView.Size screenSize, DisplayMetrics displayMetrics) {
        int width = px2dip(screenSize.width, displayMetrics);
        int height = px2dip(screenSize.height, displayMetrics);
        injectJavaScript("mraid.setScreenSize(" + width + "," + height + ");");
    }

    void notifyPlacementType(boolean interstitial) {
        // The placement type is sent as a quoted string literal, either interstitial or inline.
        injectJavaScript("mraid.setPlacementType('" + (interstitial ? "interstitial" : "inline") + "');");
    }

    /**
     * Reports five features as unsupported, one injected call per feature.
     */
    void notifySupportedServices() {
        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.CALENDAR, false);");
        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.INLINEVIDEO, false);");
        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.SMS, false);");
        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.STOREPICTURE, false);");
        injectJavaScript("mraid.setSupports(mraid.SUPPORTED_FEATURES.TEL, false);");
    }

}
