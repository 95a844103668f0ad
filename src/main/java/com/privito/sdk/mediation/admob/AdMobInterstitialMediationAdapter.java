/*
 * Wraps a Google Mobile Ads InterstitialAd for the SDK's interstitial mediation, with the adapter
 * acting as its own AdListener. loadAd issues a request that is built once at construction, and
 * showAd displays the loaded ad. The ad's open, close and leave-application callbacks are
 * forwarded as show, close and click. invalidateAd sets isDestroyed and drops the ad, after which
 * calls and callbacks do nothing.
 */
package com.privito.sdk.mediation.admob;

import android.app.Activity;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.MediationLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

class AdMobInterstitialMediationAdapter extends AdListener implements InterstitialMediationAdapter {

    private final AdRequest adRequest;
    private final InterstitialMediationListener mediationListener;
    private InterstitialAd interstitialAd;
    private boolean isDestroyed;
    /**
     * Limits click reporting to the first leave-application event for this adapter.
     */
    private boolean clickedRecorded;

    AdMobInterstitialMediationAdapter(Args args,
                                      Activity activity,
                                      InterstitialMediationListener mediationListener,
                                      MediationLogger mediationLogger) {
        this.mediationListener = mediationListener;
        // The request is built once here and reused by every loadAd call.
        this.adRequest = args.buildAdRequest(mediationLogger);
        this.interstitialAd = new InterstitialAd(activity);
        this.interstitialAd.setAdUnitId(args.adUnitId);
        this.interstitialAd.setAdListener(this);
    }

    /**
     * Uses a prepared request and ad. Unlike the other constructor, it neither sets the ad unit id
     * nor registers this adapter as the ad's listener.
     */
    AdMobInterstitialMediationAdapter(AdRequest request,
                                      InterstitialMediationListener mediationListener,
                                      InterstitialAd interstitialAd) {
        this.mediationListener = mediationListener;
        this.adRequest = request;
        this.interstitialAd = interstitialAd;
    }

    @Override
    public void onActivityPaused() {
    }

    @Override
    public void onActivityResumed() {
    }

    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    /**
     * The listener still receives onStartLoad when interstitialAd is null, as long as the adapter
     * is not destroyed.
     */
    @Override
    public void loadAd() {
        if (!isDestroyed) {
            if (interstitialAd != null) {
                interstitialAd.loadAd(adRequest);
            }
            mediationListener.onStartLoad();
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    /**
     * Not guarded by isDestroyed; after invalidateAd the null ad makes this a no-op.
     */
    @Override
    public void showAd() {
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

    /**
     * The ad's listener is detached so late callbacks from the ad do not reach this adapter.
     */
    @Override
    public void invalidateAd() {
        isDestroyed = true;
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            interstitialAd = null;
        }
    }

    @Override
    public void onAdLoaded() {
        if (!isDestroyed) {
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        if (!isDestroyed) {
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void onAdOpened() {
        if (!isDestroyed) {
            mediationListener.onBannerShow();
        }
    }

    @Override
    public void onAdClosed() {
        if (!isDestroyed) {
            mediationListener.onBannerClose();
        }
    }

    /**
     * Second and later leave-application events are dropped once clickedRecorded is set.
     */
    @Override
    public void onAdLeftApplication() {
        if (!isDestroyed && !clickedRecorded) {
            mediationListener.onBannerClicked();
            clickedRecorded = true;
        }
    }
}
