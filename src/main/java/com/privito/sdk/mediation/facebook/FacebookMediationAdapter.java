/*
 * Holds the listener, logger and destroyed flag shared by the banner, interstitial and native
 * Facebook adapters, and turns Facebook AdListener callbacks into MediationListener calls. Every
 * forwarding method checks isDestroyed first, and invalidateAd sets it, so nothing reaches the
 * listener after invalidation. Subclasses release their SDK objects and then call this
 * invalidateAd.
 */
package com.privito.sdk.mediation.facebook;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationListener;
import com.privito.sdk.mediation.MediationLogger;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;

abstract class FacebookMediationAdapter<Listener extends MediationListener> implements MediationAdapter, AdListener {

    final Listener mediationListener;
    final MediationLogger mediationLogger;
    boolean isDestroyed;

    /**
     * Sets the mediation service name and each test device id on AdSettings, which the Facebook
     * SDK keeps globally rather than per ad.
     */
    FacebookMediationAdapter(Args args, Listener listener, MediationLogger logger) {
        mediationListener = listener;
        mediationLogger = logger;
        AdSettings.setMediationService("Privito");
        for (String testDeviceId : args.testDeviceIds) {
            AdSettings.addTestDevice(testDeviceId);
        }
    }

    FacebookMediationAdapter(Listener listener, MediationLogger logger) {
        mediationListener = listener;
        mediationLogger = logger;
    }

    @Override
    public void onActivityResumed() {
    }

    @Override
    public void onActivityPaused() {
    }

    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @Override
    public void loadAd() {
        if (!isDestroyed) {
            mediationListener.onStartLoad();
        }
    }

    /**
     * Invalidates before reporting, so the failure is delivered once and later SDK callbacks are
     * dropped.
     */
    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void invalidateAd() {
        isDestroyed = true;
    }

    /**
     * Invalidates before reporting; a no-fill code is reported as EMPTY and every other code as
     * ERROR.
     */
    @Override
    public void onError(Ad ad, AdError error) {
        if (!isDestroyed) {
            invalidateAd();
            switch (error.getErrorCode()) {
                case AdError.NO_FILL_ERROR_CODE:
                    mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                    break;
                default:
                    mediationListener.onFailedToLoad(AdapterStatus.ERROR);
                    break;
            }
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (!isDestroyed) {
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (!isDestroyed) {
            mediationListener.onBannerClicked();
        }
    }
}
