/*
 * Turns the VAST XML held in an ad's VastTag into a VastModel on a background Loader. On success
 * the Listener gets a new AdData copy that carries the model. A missing tag, no usable model or an
 * IOException reaches onVastFailedToLoad. The Loader is made on first use, reused by later calls
 * and dropped by release(). A canceled parse calls neither listener method.
 */
package com.privito.sdk.mediation;

import android.content.Context;
import android.support.annotation.NonNull;

import com.privito.sdk.network.Loader;
import com.privito.sdk.network.VastLoader;
import com.privito.sdk.utils.MediaStorage;
import com.privito.sdk.vast.domain.VastModel;

import java.io.IOException;

/**
 * Parses the VAST tag of a native ad off the main thread and hands back the ad data with its VAST
 * model set (the video marked loaded when it is already cached).
 */
public class NativeAdVastLoader {

    private final Context context;
    private Loader loader;

    public NativeAdVastLoader(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    public void load(@NonNull final NativeAdData.AdData adData, @NonNull final Listener listener) {
        // With no tag or no XML this fails on the calling thread before any Loader exists.
        if (adData.vastTag == null || adData.vastTag.xml == null) {
            listener.onVastFailedToLoad(new IOException("No VAST tag"));
            return;
        }
        if (loader == null) {
            loader = new Loader("Privito_Loader_NativeAdVast");
        }
        // A fresh MediaStorage is made for each parse.
        loader.startLoading(new VastLoader(context, new MediaStorage(context), adData.vastTag.xml), new Loader.Callback() {
            @Override
            public void onLoadCompleted(Loader.Loadable loadable) {
                final VastModel model = ((VastLoader) loadable).getVastModel();
                // A parse that produces no model counts as a failure.
                if (model == null) {
                    listener.onVastFailedToLoad(new IOException("No playable media in VAST"));
                } else {
                    // setVastModel keeps the tag's XML and replaces only the model. The ad data
                    // passed in is left unchanged.
                    listener.onVastLoaded(adData.newBuilder().setVastModel(model).build());
                }
            }

            @Override
            public void onLoadCanceled(Loader.Loadable loadable) {
            }

            @Override
            public void onLoadError(Loader.Loadable loadable, IOException e) {
                listener.onVastFailedToLoad(e);
            }
        });
    }

    public void release() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
    }

    public interface Listener {
        void onVastLoaded(NativeAdData.AdData adData);

        void onVastFailedToLoad(IOException exception);
    }
}
