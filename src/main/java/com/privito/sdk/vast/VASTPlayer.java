/*
 * Loads a VAST ad in two asynchronous stages and then launches it. The first stage parses the XML
 * through one Loader. When the media model requires it, a second stage stores the video file in
 * MediaStorage and rebuilds the model with the local URI. Only then is vastModel set and vastReady
 * sent. play() registers this player under a fresh id in a static map and starts VASTActivity,
 * which takes the player back out by that id and reports playback events to the same listener.
 */
package com.privito.sdk.vast;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.privito.sdk.network.Loader;
import com.privito.sdk.network.MediaStorageLoadable;
import com.privito.sdk.network.VastLoader;
import com.privito.sdk.utils.MediaStorage;
import com.privito.sdk.vast.domain.CacheStatus;
import com.privito.sdk.vast.domain.VastMediaModel;
import com.privito.sdk.vast.domain.VastModel;
import com.privito.sdk.vast.util.VASTLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A full-screen VAST video: prepareVastModel parses the XML and caches the video file (then
 * vastReady), play shows it in VASTActivity. Errors: 1 = no playable VAST, 2 = the video file
 * could not be loaded, 3 = play before ready, 4 = playback failed.
 */
public class VASTPlayer {

    public static final int ERROR_XML = 1;
    public static final int ERROR_MEDIA = 2;
    public static final int ERROR_NOT_READY = 3;
    public static final int ERROR_PLAYBACK = 4;

    /**
     * Static hand-off between play() and VASTActivity.take, keyed by id and guarded by
     * synchronizing on the map itself. An entry stays here until its activity takes it.
     */
    private static final Map<Integer, VASTPlayer> players = new HashMap<>();
    private static int nextId;

    private final Context context;
    private final boolean closeButtonEnabled;
    private final VASTPlayerListener listener;
    private final MediaStorage mediaStorage;
    /**
     * One Loader runs both the XML stage and the media stage, one after the other.
     */
    private final Loader loader = new Loader("Privito_Loader_VAST");

    private VastModel vastModel;

    public VASTPlayer(Context context, boolean closeButtonEnabled, VASTPlayerListener listener) {
        this.context = context;
        this.closeButtonEnabled = closeButtonEnabled;
        this.listener = listener;
        this.mediaStorage = new MediaStorage(context);
    }

    public void prepareVastModel(@NonNull String xml) {
        // Clears any earlier model, so a play() call made while this load is running reports
        // ERROR_NOT_READY.
        vastModel = null;
        loader.startLoading(new VastLoader(context, mediaStorage, xml), new Loader.Callback() {
            @Override
            public void onLoadCompleted(Loader.Loadable loadable) {
                final VastModel model = ((VastLoader) loadable).getVastModel();
                // A parse result without a media model counts as an XML error, exactly like a
                // parse failure.
                if (model == null || model.mediaModel == null) {
                    listener.vastError(ERROR_XML);
                } else if (model.mediaModel.isVastEventSubscriberRequired()) {
                    cacheMedia(model);
                } else {
                    ready(model);
                }
            }

            // A canceled load sends nothing to the listener, and vastModel stays null.
            @Override
            public void onLoadCanceled(Loader.Loadable loadable) {
            }

            @Override
            public void onLoadError(Loader.Loadable loadable, IOException e) {
                VASTLog.e("VAST: " + e.getMessage());
                listener.vastError(ERROR_XML);
            }
        });
    }

    private void cacheMedia(final VastModel model) {
        loader.startLoading(new MediaStorageLoadable(mediaStorage, model.mediaModel.mediaUrl), new Loader.Callback() {
            @Override
            public void onLoadCompleted(Loader.Loadable loadable) {
                final String uri = ((MediaStorageLoadable) loadable).getResult();
                // The ready model is the parsed one rebuilt with CacheStatus LOADED and the stored
                // file's URI from getResult.
                ready(model.newBuilder().setVastMediaModel(new VastModel.Setter<VastMediaModel.Builder>() {
                    @Override
                    public VastMediaModel.Builder set(VastMediaModel.Builder builder) {
                        return builder.setCacheStatus(new CacheStatus(CacheStatus.Status.LOADED, uri));
                    }
                }).build());
            }

            @Override
            public void onLoadCanceled(Loader.Loadable loadable) {
            }

            // A failed download leaves vastModel null, so play() would then report
            // ERROR_NOT_READY.
            @Override
            public void onLoadError(Loader.Loadable loadable, IOException e) {
                VASTLog.e("VAST: video file: " + e.getMessage());
                listener.vastError(ERROR_MEDIA);
            }
        });
    }

    private void ready(VastModel model) {
        vastModel = model;
        listener.vastReady();
    }

    public void play() {
        if (vastModel == null) {
            listener.vastError(ERROR_NOT_READY);
            return;
        }
        final int id;
        // Pre-increment gives ids 1, 2, 3 and so on; each play() call adds a new entry even for
        // the same player.
        synchronized (players) {
            id = ++nextId;
            players.put(id, this);
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the given Context may not be an Activity, and
        // Android requires the flag in that case.
        context.startActivity(new Intent(context, VASTActivity.class)
                .putExtra(VASTActivity.EXTRA_PLAYER_ID, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Removing the entry, rather than just reading it, makes each id usable once and frees the map
     * entry.
     */
    static VASTPlayer take(int id) {
        synchronized (players) {
            return players.remove(id);
        }
    }

    VastModel getVastModel() {
        return vastModel;
    }

    boolean isCloseButtonEnabled() {
        return closeButtonEnabled;
    }

    VASTPlayerListener getListener() {
        return listener;
    }

    public interface VASTPlayerListener {
        void vastReady();

        void vastError(int error);

        void vastShow();

        void vastClick();

        void vastComplete();

        void vastDismiss();

        void vastClose();
    }
}
