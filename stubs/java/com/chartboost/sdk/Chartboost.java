/*
 * Stand-in for the Chartboost SDK's static entry point (com.chartboost.sdk.Chartboost). There is
 * no Chartboost ad server here: the SDK starts, nothing is ever cached, and each cache request
 * answers "no ad found" to the delegate, posted to the main looper.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

public class Chartboost {

    public enum CBMediation {
        CBMediationOther
    }

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static String appId;
    private static String appSignature;
    private static boolean autoCacheAds = true;
    private static CBLogging.Level loggingLevel = CBLogging.Level.NONE;
    private static CBMediation mediation;
    private static String mediationVersion;
    private static volatile ChartboostDelegate delegate;

    private Chartboost() {
    }

    /**
     * Only stores the IDs and posts didInitialize to whichever delegate is set when the post runs;
     * the real SDK also starts a session with the Chartboost server.
     */
    public static void startWithAppId(Activity activity, String id, String signature) {
        appId = id;
        appSignature = signature;
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                ChartboostDelegate current = delegate;
                if (current != null) {
                    current.didInitialize();
                }
            }
        });
    }

    public static void setAutoCacheAds(boolean autoCache) {
        autoCacheAds = autoCache;
    }

    public static void setLoggingLevel(CBLogging.Level level) {
        loggingLevel = level;
    }

    public static void setMediation(CBMediation library, String libraryVersion) {
        mediation = library;
        mediationVersion = libraryVersion;
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /** Nothing is ever cached. */
    public static boolean hasInterstitial(String location) {
        return false;
    }

    /**
     * Checks shouldRequestInterstitial first, then always fails: SESSION_NOT_STARTED if
     * startWithAppId was never called, else NO_AD_FOUND; unlike the SDK, didCacheInterstitial
     * never fires.
     */
    public static void cacheInterstitial(final String location) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                ChartboostDelegate current = delegate;
                if (current == null || !current.shouldRequestInterstitial(location)) {
                    return;
                }
                current.didFailToLoadInterstitial(location, appId == null
                        ? CBError.CBImpressionError.SESSION_NOT_STARTED
                        : CBError.CBImpressionError.NO_AD_FOUND);
            }
        });
    }

    /** Nothing is cached, so nothing is shown. */
    public static void showInterstitial(String location) {
    }
}
