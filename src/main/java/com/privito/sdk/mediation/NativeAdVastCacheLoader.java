/*
 * Caches a VAST video file and reports the outcome as an EventManager event rather than a
 * callback. load() first asks MediaStorage for a cached copy of the media URL; if one exists, it
 * posts MEDIA_LOADED at once on the calling thread. Otherwise it downloads through a
 * MediaStorageLoadable on a lazily created Loader, which is reused by later calls. It then posts
 * MEDIA_LOADED with the cache URI, or MEDIA_ERROR with the exception's message. A canceled
 * download posts nothing.
 */
package com.privito.sdk.mediation;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.privito.sdk.network.Loader;
import com.privito.sdk.network.MediaStorageLoadable;
import com.privito.sdk.utils.MediaStorage;
import com.privito.sdk.vast.EventManager;
import com.privito.sdk.vast.VastMediaLoadingEventSubscriber;
import com.privito.sdk.vast.domain.VastMediaModel;

import java.io.IOException;

/**
 * Downloads a VAST video file into the media cache and announces the result through EventManager
 * (VastMediaLoadingEventSubscriber's actions).
 */
public class NativeAdVastCacheLoader {

    private final MediaStorage mediaStorage;
    private Loader loader;

    public NativeAdVastCacheLoader(@NonNull Context context) {
        mediaStorage = new MediaStorage(context.getApplicationContext());
    }

    public void load(@NonNull final VastMediaModel mediaModel) {
        final String url = mediaModel.mediaUrl;
        // A cache hit skips the Loader entirely and reports before load() returns.
        final String cached = mediaStorage.getCachedUrl(url);
        if (cached != null) {
            post(VastMediaLoadingEventSubscriber.ACTION_MEDIA_LOADED, url, cached, null);
            return;
        }
        if (loader == null) {
            loader = new Loader("Privito_Loader_VastMedia");
        }
        loader.startLoading(new MediaStorageLoadable(mediaStorage, url), new Loader.Callback() {
            @Override
            public void onLoadCompleted(Loader.Loadable loadable) {
                post(VastMediaLoadingEventSubscriber.ACTION_MEDIA_LOADED, url, ((MediaStorageLoadable) loadable).getResult(), null);
            }

            @Override
            public void onLoadCanceled(Loader.Loadable loadable) {
            }

            @Override
            public void onLoadError(Loader.Loadable loadable, IOException e) {
                // Only the message is passed on, since the Bundle holds strings.
                post(VastMediaLoadingEventSubscriber.ACTION_MEDIA_ERROR, url, null, e.getMessage());
            }
        });
    }

    private static void post(String action, String url, String cacheUri, String error) {
        // All three extras are always put, with null where they don't apply, so subscribers read
        // the same keys for both actions.
        final Bundle extras = new Bundle();
        extras.putString(VastMediaLoadingEventSubscriber.EXTRA_URL, url);
        extras.putString(VastMediaLoadingEventSubscriber.EXTRA_CACHE_URI, cacheUri);
        extras.putString(VastMediaLoadingEventSubscriber.EXTRA_ERROR, error);
        EventManager.getInstance().post(action, extras);
    }
}
