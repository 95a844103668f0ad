/*
 * Plays a server-supplied VAST video ad through a VASTPlayer. loadAd hands the XML to the player
 * for preparation, and showAd starts playback. The player's callbacks report loaded, failed,
 * shown, clicked, completed and closed to the mediation listener, and the destroyed flag set by
 * invalidateAd stops those reports.
 */
package com.privito.sdk.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.privito.sdk.mediation.VideoMediationListener;
import com.privito.sdk.vast.VASTPlayer;

import java.util.Collections;

public class ServerVideoAdapter implements VideoMediationAdapter, VASTPlayer.VASTPlayerListener {

    private final VideoMediationListener mediationListener;
    private final VASTPlayer vastPlayer;
    private final String xml;

    private boolean destroyed;

    public ServerVideoAdapter(Context context,
                              String xml,
                              boolean closeButtonEnabled,
                              VideoMediationListener mediationListener) throws InvalidConfigurationException {
        // Null or empty XML is rejected up front, so loadAd always has content to prepare.
        if (TextUtils.isEmpty(xml)) {
            throw new InvalidConfigurationException("Received wrong video url or html for server video controller");
        }
        this.xml = xml;
        this.mediationListener = mediationListener;
        // The player calls back into this adapter, so the listener is wired at construction,
        // before any load.
        this.vastPlayer = new VASTPlayer(context, closeButtonEnabled, this);
    }

    @Override
    public void onActivityPaused() {
        // Do nothing
    }

    @Override
    public void onActivityResumed() {
        // Do nothing
    }

    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @Override
    public void loadAd() {
        // The outcome of preparation arrives through vastReady on success or vastError on failure.
        vastPlayer.prepareVastModel(xml);
    }

    @Override
    public void interruptLoadAd() {
        if (!destroyed) {
            invalidateAd();

            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void showAd() {
        // Show, click, completion and close events from playback arrive through the callbacks
        // below.
        vastPlayer.play();
    }

    @Override
    public void invalidateAd() {
        // Only the flag changes. Every reporting callback below checks it, so after invalidation
        // nothing reaches the listener.
        destroyed = true;
    }

    @Override
    public void vastReady() {
        if (!destroyed) {
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public void vastError(int i) {
        // The player's error code is not passed on; every error maps to ERROR.
        if (!destroyed) {
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void vastShow() {
        if (!destroyed) {
            // No tracking URLs exist here, so impression and click reports carry empty lists.
            mediationListener.onBannerShow(Collections.<String>emptyList());
        }
    }

    @Override
    public void vastClick() {
        if (!destroyed) {
            mediationListener.onBannerClicked(Collections.<String>emptyList(), Collections.<String>emptyList());
        }
    }

    @Override
    public void vastComplete() {
        if (!destroyed) {
            mediationListener.onVideoComplete();
        }
    }

    @Override
    public void vastDismiss() {
        // Do nothing
    }

    @Override
    public void vastClose() {
        if (!destroyed) {
            mediationListener.onBannerClose();
        }
    }
}
