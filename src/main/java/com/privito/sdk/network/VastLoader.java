/*
 * Turns a VAST XML string into a VastModel on a Loader thread. It parses the XML, then picks the
 * media, icon and companion ad. If the chosen media is still marked IS_LOADING but MediaStorage
 * already has a cached URL for it, the model is rebuilt with a LOADED cache status pointing at
 * that URL. The result goes into a volatile field read by getVastModel(), which stays null until
 * load() finishes without throwing. Cancellation only sets a flag polled by the Loader.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;

import com.privito.sdk.utils.MediaStorage;
import com.privito.sdk.vast.domain.CacheStatus;
import com.privito.sdk.vast.domain.CompanionAdPicker;
import com.privito.sdk.vast.domain.IconPicker;
import com.privito.sdk.vast.domain.MediaPicker;
import com.privito.sdk.vast.domain.Vast;
import com.privito.sdk.vast.domain.VastMediaModel;
import com.privito.sdk.vast.domain.VastModel;

import java.io.IOException;

public class VastLoader implements Loader.Loadable {

    private final Context context;
    private final String xml;
    private final MediaStorage mediaStorage;

    // Set after successfully loading data.
    private volatile VastModel vastModel;
    private volatile boolean loadCanceled;

    public VastLoader(Context context, MediaStorage mediaStorage, @NonNull String xml) {
        this.context = context;
        this.mediaStorage = mediaStorage;
        this.xml = xml;
    }

    public VastModel getVastModel() {
        return vastModel;
    }

    @Override
    public void cancelLoad() {
        loadCanceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return loadCanceled;
    }

    @Override
    public void load() throws IOException, InterruptedException {
        final Vast vast = Vast.process(xml);
        // A null parse result becomes an IOException, so a malformed document fails the load the
        // same way a network error does, and vastModel stays unset.
        if (null == vast) {
            throw new IOException("Failed to decode stream.");
        }

        final VastModel returnModel = VastModel.Processor.prepare(vast,
                new MediaPicker(context),
                new IconPicker(),
                new CompanionAdPicker(context));

        // A non-null URL means the media file is already on disk, so the model is copied with only
        // the media cache status replaced; all other fields of the prepared model are kept.
        final String cacheUrl = resolveCacheUrl(returnModel);
        if (null != cacheUrl) {
            vastModel = returnModel.newBuilder().setVastMediaModel(new VastModel.Setter<VastMediaModel.Builder>() {
                @Override
                public VastMediaModel.Builder set(VastMediaModel.Builder builder) {
                    return builder.setCacheStatus(new CacheStatus(CacheStatus.Status.LOADED, cacheUrl));
                }
            }).build();
        } else {
            vastModel = returnModel;
        }
    }

    /**
     * Returns a cached URL only for media whose status is IS_LOADING; a null model, null media or
     * any other status gives null, which keeps the prepared model unchanged.
     */
    private String resolveCacheUrl(VastModel returnModel) {
        if (null == returnModel || null == returnModel.mediaModel) {
            return null;
        }

        if (returnModel.mediaModel.cacheStatus.status == CacheStatus.Status.IS_LOADING) {
            return mediaStorage.getCachedUrl(returnModel.mediaModel.mediaUrl);
        }

        return null;
    }
}
