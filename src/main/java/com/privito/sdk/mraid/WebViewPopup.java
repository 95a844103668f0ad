/*
 * Opens a URL in a hidden full-screen popup WebView, lets it follow redirects, and hands the final
 * page URL to the system with an ACTION_VIEW intent. One popup is kept in a static field shared by
 * all callers; show closes any earlier one first, and close dismisses it, which runs the dismiss
 * listener given to show. Navigations stay inside the popup's own WebView, and the first page that
 * finishes with no redirect pending closes the popup and launches the external view. A load error
 * closes the popup without launching anything.
 */
package com.privito.sdk.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.privito.sdk.mraid.internal.MRAIDLog;

public final class WebViewPopup {

    /**
     * Only one popup exists at a time; set by show, cleared by close.
     */
    private static PopupWindow webViewPopup;

    @SuppressLint("SetJavaScriptEnabled")
    public static void show(final Activity activity, final String url, final Integer popupAnimationId,
                     final PopupWindow.OnDismissListener dismissListener) {
        // A finishing activity cannot host a popup window, so the call does nothing.
        if (activity.isFinishing()) return;
        // Closing the previous popup runs its dismiss listener before the new one is built.
        if (webViewPopup != null) close();

        View displayView = activity.getWindow().getDecorView();
        RelativeLayout popupView = new RelativeLayout(activity);
        popupView.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout contentView = new RelativeLayout(activity);
        popupView.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentView.setPadding(1, 1, 1, 1);
        contentView.setBackgroundColor(Color.rgb(255, 255, 255));
        final WebView webView = new WebView(activity);
        contentView.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((RelativeLayout.LayoutParams) webView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new MRAIDWebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            // Starts true, so a URL change before onPageStarted clears it is not taken as a
            // redirect.
            private boolean loadingFinished = true;
            private boolean redirect;
            private boolean marketShown;

            @Override
            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingFinished = false;
            }

            @Override
            public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                close();
            }

            @SuppressWarnings("deprecation")
            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                MRAIDLog.d(String.format("in webview %s loaded url %s", webView.getClass().getCanonicalName(), url));
                // A URL change while a page is still loading counts as a redirect, so the finish
                // of the interrupted page must not trigger the launch.
                if (!loadingFinished) {
                    redirect = true;
                }
                loadingFinished = false;
                // Loading the URL here and returning true keeps every navigation inside this
                // WebView.
                view.loadUrl(url);
                return true;
            }

            @Override
            public final void onPageFinished(WebView view, String url) {
                // Trace: A starts, A redirects to B (redirect set), A finishes (redirect cleared,
                // no launch), B finishes with loadingFinished true and redirect false, so the
                // popup closes and B is opened externally.
                if (!redirect) {
                    loadingFinished = true;
                }
                if (loadingFinished && !redirect && !marketShown) {
                    close();
                    openUrl(activity, url);
                    // Stops a later finished page from launching a second time.
                    marketShown = true;
                } else {
                    redirect = false;
                }
            }
        });
        try {
            webViewPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (popupAnimationId != null) {
                //noinspection ConstantConditions
                webViewPopup.setAnimationStyle(popupAnimationId);
            }
            webViewPopup.setOnDismissListener(dismissListener);
            webViewPopup.showAtLocation(displayView, Gravity.CENTER, 0, 0);
        } catch (Exception ex) {
            // If the window cannot be created or shown, the error is logged and the load below
            // still runs.
            MRAIDLog.e("WebView creation failed!", ex);
        }
        // The popup stays invisible, so nothing of it appears while the URL resolves.
        popupView.setVisibility(View.INVISIBLE);
        MRAIDLog.d(String.format("in webview %s loaded url %s", webView.getClass().getCanonicalName(), url));
        webView.loadUrl(url);
    }

    public static void close() {
        // Repeated calls do nothing once the field is null; errors from dismiss are logged, not
        // thrown.
        try {
            if (webViewPopup != null) {
                if (webViewPopup.isShowing()) {
                    webViewPopup.dismiss();
                }
                webViewPopup = null;
            }
        } catch (Exception e) {
            MRAIDLog.e("Close WebView error!", e);
        }
    }

    private static void openUrl(final Context context, final String url) {
        try {
            // A URL that no activity can handle, or a malformed one, is logged and otherwise
            // ignored.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            MRAIDLog.d(String.format("May be used wrong URL [%s], exception: %s", url, e.toString()));
        }
    }

}
