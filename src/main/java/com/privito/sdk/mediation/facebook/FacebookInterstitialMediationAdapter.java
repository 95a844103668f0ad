/*
 * Wraps a Facebook InterstitialAd and forwards its callbacks to an InterstitialMediationListener.
 * loadAd starts loading through the base class, showAd displays the ad only once it has loaded,
 * and invalidateAd releases it. Callbacks from any other Ad object are ignored, both impression
 * and display callbacks lead to onBannerShow, and only the first click is reported.
 */
package com.privito.sdk.mediation.facebook;

import android.app.Activity;

import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.MediationLogger;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

class FacebookInterstitialMediationAdapter extends FacebookMediationAdapter<InterstitialMediationListener> implements InterstitialMediationAdapter, InterstitialAdListener {

    private InterstitialAd facebookAd;
    /**
     * Set on the first click, so repeated clicks on the same ad produce a single onBannerClicked.
     */
    private boolean isClicked;

    FacebookInterstitialMediationAdapter(Activity activity, Args args, InterstitialMediationListener listener, MediationLogger logger) {
        super(args, listener, logger);
        facebookAd = new InterstitialAd(activity, args.placementId);
        facebookAd.setAdListener(this);
    }

    FacebookInterstitialMediationAdapter(InterstitialMediationListener listener, MediationLogger logger, InterstitialAd ad) {
        super(listener, logger);
        this.facebookAd = ad;
    }

    @Override
    public void loadAd() {
        if (facebookAd != null) {
            super.loadAd();
            facebookAd.loadAd();
        }
    }

    @Override
    public void showAd() {
        // Showing requires an ad that is loaded and not yet released; otherwise only an error is
        // logged and the listener gets no callback.
        if (facebookAd != null && facebookAd.isAdLoaded()) {
            facebookAd.show();
        } else {
            mediationLogger.error("Facebook InterstitialAd does not available for showing");
        }
    }

    @Override
    public void invalidateAd() {
        // The listener is cleared before destroy so no callback arrives afterwards. The base call
        // then marks the adapter destroyed, which silences the remaining callbacks.
        if (facebookAd != null) {
            facebookAd.setAdListener(null);
            facebookAd.destroy();
            facebookAd = null;
        }
        super.invalidateAd();
    }

    @Override
    public void onError(Ad ad, AdError error) {
        if (ad == facebookAd) {
            super.onError(ad, error);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (ad == facebookAd) {
            super.onAdLoaded(ad);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (ad == facebookAd && !isClicked) {
            isClicked = true;
            super.onAdClicked(ad);
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        registerImpression(ad);
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        registerImpression(ad);
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        if (!isDestroyed && ad == facebookAd) {
            mediationListener.onBannerClose();
        }
    }

    /**
     * Shared by the impression and display callbacks. Each sends onBannerShow when the adapter is
     * live and the ad is the current one, so one display can produce two calls.
     */
    private void registerImpression(Ad ad) {
        if (!isDestroyed && ad == facebookAd) {
            mediationListener.onBannerShow();
        }
    }


}
