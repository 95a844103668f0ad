/*
 * Sends the ad page's console output and JavaScript dialogs to the SDK log instead of the screen.
 * Console messages are logged verbosely, and every alert, confirm and prompt is logged and then
 * cancelled, so no dialog appears.
 */
package com.privito.sdk.mraid;

import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.privito.sdk.mraid.internal.MRAIDLog;

public class MRAIDWebChromeClient extends WebChromeClient {

    /**
     * Cancelling completes the dialog as dismissed, so confirm yields false and prompt yields null
     * in the page; returning true tells the WebView the client handled it and it must not show its
     * own dialog.
     */
    private static boolean handlePopups(JsResult result) {
        result.cancel();
        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        boolean result;
        // A missing message returns false, leaving the WebView's default handling in place.
        if (consoleMessage == null || consoleMessage.message() == null) {
            result = false;
        } else {
            result = true;
            // Messages containing "Uncaught ReferenceError" count as handled but are not logged;
            // others come out as, for example, JS.console(hello at page.html:12).
            if (!consoleMessage.message().contains("Uncaught ReferenceError"))
                MRAIDLog.v("JS.console(" + consoleMessage.message() + (
                        (consoleMessage.sourceId() == null) ? "" : " at " + consoleMessage.sourceId()
                ) + ":" + consoleMessage.lineNumber() + ")");
        }
        return result;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        MRAIDLog.d("JS.alert(" + message + ")");
        return handlePopups(result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        MRAIDLog.d("JS.confirm(" + message + ")");
        return handlePopups(result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        MRAIDLog.d("JS.prompt(" + message + ")");
        return handlePopups(result);
    }

}
