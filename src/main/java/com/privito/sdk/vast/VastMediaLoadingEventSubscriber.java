/*
 * Filters media-cache events down to one video URL and passes them to a listener. The instance is
 * meant to be registered for the actions that getEventActions returns; a LOADED event becomes
 * onLoaded with the cache URI, and an ERROR event becomes onError with the error text.
 */
package com.privito.sdk.vast;

import android.os.Bundle;

/**
 * Waits for the cache result of one video URL and hands it to its listener.
 */
public class VastMediaLoadingEventSubscriber implements EventSubscriber {

    public static final String ACTION_MEDIA_LOADED = "com.privito.sdk.vast.MEDIA_LOADED";
    public static final String ACTION_MEDIA_ERROR = "com.privito.sdk.vast.MEDIA_ERROR";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_CACHE_URI = "cacheUri";
    public static final String EXTRA_ERROR = "error";

    private final String url;
    private Listener listener;

    public VastMediaLoadingEventSubscriber(String url) {
        this.url = url;
    }

    /**
     * A new array is returned on each call, so callers cannot change a shared copy.
     */
    public static String[] getEventActions() {
        return new String[]{ACTION_MEDIA_LOADED, ACTION_MEDIA_ERROR};
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(String action, Bundle extras) {
        // Events for other URLs, events without extras, and events arriving before setListener are
        // dropped without notice. url must not be null, or this line throws.
        if (listener == null || extras == null || !url.equals(extras.getString(EXTRA_URL))) {
            return;
        }
        if (ACTION_MEDIA_LOADED.equals(action)) {
            listener.onLoaded(url, extras.getString(EXTRA_CACHE_URI));
        } else if (ACTION_MEDIA_ERROR.equals(action)) {
            listener.onError(url, extras.getString(EXTRA_ERROR));
        }
    }

    public interface Listener {
        void onLoaded(String vastMediaUrl, String cacheUri);

        void onError(String vastMediaUrl, String error);
    }
}
