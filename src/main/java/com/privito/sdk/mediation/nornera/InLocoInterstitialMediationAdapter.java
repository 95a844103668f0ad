/*
 * Wraps an ad-network InterstitialAd as an interstitial mediation adapter. loadAd sends a request
 * built from Args, showAd displays the loaded ad, and the inner listener forwards network events
 * to the mediation listener. Every callback is ignored unless it comes from this adapter's own ad.
 * Only the first of ready or error is reported as the load outcome; open, close and
 * leave-application events are forwarded each time. invalidateAd detaches the listener, and
 * interruptLoadAd does that and then reports an error itself.
 */
package com.privito.sdk.mediation.nornera;

import android.content.Context;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.MediationLogger;
import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.interstitial.InterstitialAd;
import com.nornera.android.ads.interstitial.InterstitialAdListener;

class InLocoInterstitialMediationAdapter extends NorneRaMediationAdapter implements InterstitialMediationAdapter {

    private final InterstitialMediationListener mediationListener;
    private final Args args;


    private final InterstitialAd interstitialAd;
    final InLocoInterstitialAdListener adListener;

    InLocoInterstitialMediationAdapter(Context context,
                                       Args args,
                                       InterstitialMediationListener mediationListener,
                                       MediationLogger logger) {
        super(context, logger);
        this.mediationListener = mediationListener;
        this.args = args;

        adListener = new InLocoInterstitialAdListener();
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setInterstitialAdListener(adListener);
    }


    /**
     * The interstitial needs no handling for lifecycle events, so these three methods do nothing.
     */
    @Override
    public void onActivityResumed() {
    }

    @Override
    public void onActivityPaused() {
    }

    @Override
    public void onActivityDestroyed() {
    }

    @Override
    public void loadAd() {
        AdRequest adRequest = args.buildAdRequest();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void interruptLoadAd() {
        // Detaching the listener first keeps a late network result from producing a second outcome
        // after this error.
        invalidateAd();
        mediationListener.onFailedToLoad(AdapterStatus.ERROR);
    }

    @Override
    public void showAd() {
        interstitialAd.show();
    }

    @Override
    public void invalidateAd() {
        interstitialAd.setInterstitialAdListener(null);
    }

    /**
     * Package-level access to the wrapped ad object itself.
     */
    InterstitialAd getInLocoInterstitialAd() {
        return interstitialAd;
    }

    class InLocoInterstitialAdListener extends InterstitialAdListener {

        /**
         * Only the load outcome is gated, so a single adapter reports at most one loaded or failed
         * result.
         */
        private boolean eventRegistered;

        private InLocoInterstitialAdListener() {
        }

        @Override
        public void onAdReady(InterstitialAd ad) {
            if ((!eventRegistered) && (interstitialAd == ad)) {
                eventRegistered = true;
                mediationListener.onBannerLoaded();
            }
        }

        @Override
        public void onAdError(InterstitialAd ad, AdError error) {
            if ((!eventRegistered) && (interstitialAd == ad)) {
                eventRegistered = true;
                // NO_FILL becomes EMPTY, and any other error becomes ERROR.
                if (error == AdError.NO_FILL) {
                    mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                } else {
                    mediationListener.onFailedToLoad(AdapterStatus.ERROR);
                }
            }
        }

        @Override
        public void onAdOpened(InterstitialAd ad) {
            if (interstitialAd == ad) {
                mediationListener.onBannerShow();
            }
        }

        @Override
        public void onAdClosed(InterstitialAd ad) {
            if (interstitialAd == ad) {
                mediationListener.onBannerClose();
            }
        }

        @Override
        public void onAdLeftApplication(InterstitialAd ad) {
            if (interstitialAd == ad) {
                mediationListener.onBannerClicked();
            }
        }
    }
}
