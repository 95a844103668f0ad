/*
 * Forwards pause and resume to a WebView, calling the methods directly from API 11 and through
 * reflection on older levels, where failures are ignored.
 */
package com.privito.sdk.mraid;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebView;

import com.privito.sdk.utils.ReflectionMethodBuilderFactory;

public final class WebViewUtils {

    private WebViewUtils() {
    }

    @TargetApi(11)
    static void onResume(WebView webView) {
        // WebView.onResume and onPause are public from API 11; below that they are reached by name
        // through reflection.
        if (Build.VERSION.SDK_INT >= 11) {
            webView.onResume();
        } else {
            try {
                ReflectionMethodBuilderFactory.create(webView, "onResume").execute();
            } catch (Exception ignored) {
            }
        }
    }

    @TargetApi(11)
    static void onPause(WebView webView, boolean isFinishing) {
        // When the host is finishing, loading is stopped and loadUrl is called with an empty
        // string before the view is paused.
        if (isFinishing) {
            webView.stopLoading();
            webView.loadUrl("");
        }
        if (Build.VERSION.SDK_INT >= 11) {
            webView.onPause();
        } else {
            try {
                ReflectionMethodBuilderFactory.create(webView, "onPause").execute();
            } catch (Exception ignored) {
            }
        }
    }

}
