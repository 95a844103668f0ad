/*
 * Wraps an ad-network AdView as a banner mediation adapter. The constructor picks the banner type
 * from the requested size and attaches the inner listener, and loadAd sends a request built from
 * Args. The listener reports only the first load outcome to the mediation listener, and on success
 * places the view in the host ViewGroup. invalidateAd detaches the listener so that later network
 * callbacks go unreported; interruptLoadAd does that and then reports an error itself. Activity
 * lifecycle calls are passed through to the AdView.
 */
package com.privito.sdk.mediation.nornera;

import android.view.ViewGroup;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.MediationLogger;
import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.AdType;
import com.nornera.android.ads.AdView;
import com.nornera.android.ads.AdViewListener;

class InLocoBannerMediationAdapter extends NorneRaMediationAdapter implements BannerMediationAdapter {

    private final BannerMediationListener mediationListener;
    private final Args args;

    private final ViewGroup viewGroup;
    final AdView adView;
    final InLocoAdViewListener adListener;

    InLocoBannerMediationAdapter(ViewGroup viewGroup,
                                 BannerSize bannerSize,
                                 Args args,
                                 BannerMediationListener mediationListener,
                                 MediationLogger mediationLogger) {
        super(viewGroup.getContext(), mediationLogger);
        this.mediationListener = mediationListener;
        this.args = args;

        this.viewGroup = viewGroup;
        adListener = new InLocoAdViewListener();
        adView = new AdView(viewGroup.getContext());
        adView.setType(getAdType(bannerSize));
        // The view is added to viewGroup only after it is ready, and loading is driven by explicit
        // loadAd calls.
        adView.setLoadOnAttach(false);
        adView.setAdListener(adListener);
    }

    /**
     * Only 728x90 maps to the tablet banner; every other size, including null, gets the small
     * banner.
     */
    private static AdType getAdType(BannerSize bannerSize) {
        return bannerSize == BannerSize.BANNER_SIZE_728x90 ?
                AdType.DISPLAY_BANNER_TABLET : AdType.DISPLAY_BANNER_SMALL;
    }

    @Override
    public void onActivityResumed() {
        adView.resume();
    }

    @Override
    public void onActivityPaused() {
        adView.pause(false);
    }

    @Override
    public void onActivityDestroyed() {
        adView.destroy();
    }

    @Override
    public void loadAd() {
        AdRequest adRequest = args.buildAdRequest();
        adView.loadAd(adRequest);
    }

    @Override
    public void interruptLoadAd() {
        // The listener is detached before the error is reported, so a network result arriving late
        // cannot produce a second outcome after this one.
        invalidateAd();
        mediationListener.onFailedToLoad(AdapterStatus.ERROR);
    }

    @Override
    public void registerImpression() {
        // The impression is reported when the mediation layer calls this method, not from a
        // network callback.
        mediationListener.onBannerShow();
    }

    @Override
    public void invalidateAd() {
        this.adView.setAdListener(null);
    }

    class InLocoAdViewListener extends AdViewListener {

        /**
         * Set by whichever of ready or error arrives first, so the mediation listener hears only
         * one load outcome. There is one listener per adapter, so later loadAd results are not
         * reported.
         */
        private boolean eventRegistered;

        private InLocoAdViewListener() {
        }

        @Override
        public void onAdViewReady(AdView adView) {
            if (!eventRegistered) {
                eventRegistered = true;
                mediationListener.onBannerLoaded();
                // Existing children are removed first, so the container holds only this banner.
                viewGroup.removeAllViews();
                viewGroup.addView(InLocoBannerMediationAdapter.this.adView);
            }
        }

        @Override
        public void onAdError(AdView adView, AdError adError) {
            // Errors from any other AdView instance are ignored. NO_FILL is reported as EMPTY and
            // every other error as ERROR.
            if (InLocoBannerMediationAdapter.this.adView == adView) {
                if (!eventRegistered) {
                    eventRegistered = true;
                    switch (adError) {
                        case NO_FILL:
                            mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                            break;
                        default:
                            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
                    }
                }
            }
        }

        @Override
        public void onAdLeftApplication(AdView adView) {
            // Clicks are not gated by eventRegistered, so each one is reported.
            mediationListener.onBannerClicked();
        }
    }
}
