/*
 * Cancels every JavaScript alert, confirm and prompt that a page raises and returns true from each
 * hook. The WebView then shows no dialog, and the script continues as if the user had dismissed
 * it.
 */
package com.privito.sdk.vast.widget;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class DialogBlockingChromeClient extends WebChromeClient {

    private static boolean cancelDialog(final JsResult result) {
        // Cancelling makes confirm return false and prompt return null inside the page.
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsAlert(final WebView view, final String url,
                             final String message, final JsResult result) {
        return cancelDialog(result);
    }

    @Override
    public boolean onJsConfirm(final WebView view, final String url,
                               final String message, final JsResult result) {
        return cancelDialog(result);
    }

    @Override
    public boolean onJsPrompt(final WebView view, final String url,
                              final String message, final String defaultValue,
                              final JsPromptResult result) {
        return cancelDialog(result);
    }

}
