/*
 * Loads the stream ad positioning and in-feed pool settings on a Loader thread. It reads them from
 * AdUnitStorage first, and otherwise runs the handshake and reads storage again. load() fills the
 * two volatile fields that the getters return, so their values are only meaningful after load()
 * returns. Both fields stay null when nothing is loaded, or when the handshake leaves storage
 * expired or in do-not-disturb. Cancellation only sets a flag for the Loader to poll; load() never
 * checks it.
 */
package com.privito.sdk.network;

import android.content.Context;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.CapacityConfig;
import com.privito.sdk.nativead.PeriodicPositionTranslator;

import java.io.IOException;

public class AdSettingsLoader implements Loader.Loadable {

    private final Context context;
    private final AdUnitStorage adUnitStorage;
    private final HandshakeRequest handshakeCall;

    /**
     * Volatile so that values written by load() on the loading thread are visible to any thread
     * that calls the getters.
     */
    private volatile PeriodicPositionTranslator streamAdPositioning;
    private volatile CapacityConfig inFeedAdPoolSettings;
    private volatile boolean loadCanceled;

    public AdSettingsLoader(Context context, AdUnitStorage adUnitStorage, HandshakeRequest handshakeCall) {
        this.context = context;
        this.adUnitStorage = adUnitStorage;
        this.handshakeCall = handshakeCall;
    }

    public PeriodicPositionTranslator getStreamAdPositioning() {
        return streamAdPositioning;
    }

    public CapacityConfig getInFeedAdPoolSettings() {
        return inFeedAdPoolSettings;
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
        if (!adUnitStorage.isHandshakeExpired()) {
            final PeriodicPositionTranslator streamAdPositioning =
                    this.adUnitStorage.getStreamAdPositioning();
            final CapacityConfig inFeedAdPoolSettings =
                    this.adUnitStorage.getInFeedAdPoolSettings();
            // Cached data counts as usable if either setting is present; the handshake runs only
            // when the handshake has expired or both stored settings are null.
            if (streamAdPositioning != null || inFeedAdPoolSettings != null) {
                this.streamAdPositioning = streamAdPositioning;
                this.inFeedAdPoolSettings = inFeedAdPoolSettings;
                return;
            }
        }

        handshakeCall.execute(context);
        // Storage is read again after the handshake; an expired handshake or do-not-disturb state
        // sets both fields to null, so callers never get values left over from earlier storage.
        if (adUnitStorage.isHandshakeExpired() || adUnitStorage.isDoNotDisturb()) {
            streamAdPositioning = null;
            inFeedAdPoolSettings = null;
        } else {
            streamAdPositioning = adUnitStorage.getStreamAdPositioning();
            inFeedAdPoolSettings = adUnitStorage.getInFeedAdPoolSettings();
        }
    }
}
