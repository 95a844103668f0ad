/*
 * Stand-in for the Vungle publisher SDK's entry point (com.vungle.publisher.VunglePub). There is
 * no Vungle ad server here: no ad ever becomes playable; after init, the ad fetch answers
 * "unavailable" to the listeners, posted to the main looper, and so does playAd.
 */
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VunglePub {

    private static final VunglePub INSTANCE = new VunglePub();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final AdConfig globalAdConfig = new AdConfig();
    private String appId;

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    /**
     * Always returns true and reports unavailable, even for a null or empty id, to the listeners
     * set when the post runs rather than those set at the call.
     */
    public boolean init(Context context, String vungleAppId) {
        appId = vungleAppId;
        reportUnavailable("No ad available for " + vungleAppId);
        return true;
    }

    public AdConfig getGlobalAdConfig() {
        return globalAdConfig;
    }

    public void setEventListeners(EventListener... eventListeners) {
        listeners.clear();
        listeners.addAll(Arrays.asList(eventListeners));
    }

    public void removeEventListeners(EventListener... eventListeners) {
        listeners.removeAll(Arrays.asList(eventListeners));
    }

    public boolean isAdPlayable() {
        return false;
    }

    public void playAd() {
        reportUnavailable(appId == null ? "Vungle is not initialized" : "No ad available");
    }

    public void onPause() {
    }

    public void onResume() {
    }

    private void reportUnavailable(final String reason) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onAdUnavailable(reason);
                }
            }
        });
    }
}
