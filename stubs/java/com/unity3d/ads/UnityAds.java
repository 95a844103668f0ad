/*
 * Stand-in for the Unity Ads SDK's static entry point (com.unity3d.ads.UnityAds). There is no
 * Unity ad server here: no placement ever becomes ready, and initialising answers an error to the
 * current listener, posted to the main looper.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {

    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED,
        INITIALIZE_FAILED,
        SHOW_ERROR
    }

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static volatile IUnityAdsListener listener;
    private static boolean debugMode;

    private UnityAds() {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Always ends in INITIALIZE_FAILED, for any game id; the error goes to whichever listener is
     * current when the post runs, so a setListener call before then redirects it.
     */
    public static void initialize(Activity activity, final String gameId, IUnityAdsListener unityAdsListener) {
        listener = unityAdsListener;
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsListener current = listener;
                if (current != null) {
                    current.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED,
                            "No ads available for game " + gameId);
                }
            }
        });
    }

    public static void setListener(IUnityAdsListener unityAdsListener) {
        listener = unityAdsListener;
    }

    public static IUnityAdsListener getListener() {
        return listener;
    }

    public static boolean isReady() {
        return false;
    }

    public static boolean isReady(String placementId) {
        return false;
    }

    public static void show(final Activity activity, final String placementId) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsListener current = listener;
                if (current != null) {
                    current.onUnityAdsError(UnityAdsError.SHOW_ERROR, placementId + " is not ready");
                }
            }
        });
    }
}
