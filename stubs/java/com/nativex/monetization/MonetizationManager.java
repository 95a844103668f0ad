/*
 * Stand-in for the NativeX SDK's static entry point (com.nativex.monetization.MonetizationManager).
 * There is no NativeX server here: a session is opened locally for a non-empty app id, no ad is
 * ever fetched, and each fetch answers NO_AD. Every answer is posted to the main looper.
 */
package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

import java.util.UUID;

public class MonetizationManager {

    private static final String TAG = "NativeX";
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static volatile String sessionId;
    private static boolean loggingEnabled;

    private MonetizationManager() {
    }

    public static void update(Activity activity) {
    }

    public static void createSession(Context context, final String appId, final SessionListener listener) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // Only the emptiness of appId is checked; the first success makes a random session
                // id that later calls reuse whatever their app id, and monetizationOn is always
                // false.
                boolean success = !TextUtils.isEmpty(appId);
                if (success && sessionId == null) {
                    sessionId = UUID.randomUUID().toString();
                }
                log("createSession(" + appId + "): " + success);
                if (listener != null) {
                    listener.createSessionCompleted(success, false, success ? sessionId : null);
                }
            }
        });
    }

    public static void enableLogging(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static boolean isInitialized() {
        return sessionId != null;
    }

    /** Nothing is ever fetched. */
    public static boolean isAdReady(String placement) {
        return false;
    }

    public static void fetchAd(Activity activity, final String placement, final OnAdEventV2 listener) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                log("fetchAd(" + placement + "): no ad");
                if (listener != null) {
                    listener.onEvent(AdEvent.NO_AD, new AdInfo(placement), "No ad available");
                }
            }
        });
    }

    /**
     * Always answers ERROR, as isAdReady is always false and nothing is ever fetched.
     */
    public static void showReadyAd(Activity activity, final String placement, final OnAdEventV2 listener) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEvent(AdEvent.ERROR, new AdInfo(placement), "No ad ready");
                }
            }
        });
    }

    /**
     * Does nothing, as no ad is ever shown.
     */
    public static void dismissAd(String placement) {
    }

    private static void log(String message) {
        if (loggingEnabled) {
            Log.d(TAG, message);
        }
    }
}
