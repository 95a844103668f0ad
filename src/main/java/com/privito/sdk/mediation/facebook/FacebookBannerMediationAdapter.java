/*
 * Shows a Facebook AdView as a banner inside a host ViewGroup and forwards its callbacks to a
 * BannerMediationListener. The AdView is created from the placement id and a size mapped from
 * BannerSize, with auto refresh turned off. Loading goes through the base class, which reports
 * start, load, error and click. Each callback is acted on only if it comes from the current
 * AdView, and after invalidateAd the view field is null, so late callbacks are dropped.
 */
package com.privito.sdk.mediation.facebook;

import android.content.Context;
import android.view.ViewGroup;

import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

class FacebookBannerMediationAdapter extends FacebookMediationAdapter<BannerMediationListener> implements BannerMediationAdapter {

    private final ViewGroup viewGroup;
    private AdView facebookView;

    FacebookBannerMediationAdapter(ViewGroup viewGroup, BannerSize bannerSize, Args args, BannerMediationListener listener, MediationLogger logger)
            throws InvalidConfigurationException {
        this(viewGroup, buildAdView(viewGroup.getContext(), args, bannerSize), listener, logger);
    }

    /**
     * Registers itself as the ad listener and disables auto refresh, so each load is started only
     * by loadAd.
     */
    FacebookBannerMediationAdapter(ViewGroup viewGroup, AdView adView, BannerMediationListener listener, MediationLogger logger) {
        super(listener, logger);
        this.viewGroup = viewGroup;
        this.facebookView = adView;
        this.facebookView.setAdListener(this);
        this.facebookView.disableAutoRefresh();
    }

    private static AdView buildAdView(Context context, Args args, BannerSize bannerSize) throws InvalidConfigurationException {
        return new AdView(context, args.placementId, calculateAdSize(bannerSize));
    }

    /**
     * Maps sizes one to one, e.g. BANNER_SIZE_728x90 becomes BANNER_HEIGHT_90. Any other size
     * throws, and the exception leaves the first constructor.
     */
    private static AdSize calculateAdSize(BannerSize bannerSize) throws InvalidConfigurationException {
        final AdSize facebookAdSize;
        switch (bannerSize) {
            case BANNER_SIZE_320x50:
                facebookAdSize = AdSize.BANNER_HEIGHT_50;
                break;
            case BANNER_SIZE_728x90:
                facebookAdSize = AdSize.BANNER_HEIGHT_90;
                break;
            case BANNER_SIZE_INTERSTITIAL:
                facebookAdSize = AdSize.INTERSTITIAL;
                break;
            default:
                throw new InvalidConfigurationException("Unavailable banner size <" + bannerSize + '>');
        }
        return facebookAdSize;
    }

    @Override
    public void loadAd() {
        if (facebookView != null) {
            super.loadAd();
            facebookView.loadAd();
        }
    }

    @Override
    public void registerImpression() {
        // empty body, facebook implementation provides this self
    }

    /**
     * Detaches the listener before destroying the view so no callback reaches this adapter
     * afterwards, and removes the view from its parent. The base call then sets the destroyed
     * flag.
     */
    @Override
    public void invalidateAd() {
        if (facebookView != null) {
            facebookView.setAdListener(null);
            facebookView.destroy();
            Views.removeFromParent(facebookView);
            facebookView = null;
        }
        super.invalidateAd();
    }

    @Override
    public void onError(Ad ad, AdError error) {
        if (ad == facebookView) {
            super.onError(ad, error);
        }
    }

    /**
     * The view is attached to the container only after it has loaded, and it replaces whatever the
     * container held.
     */
    @Override
    public void onAdLoaded(Ad ad) {
        if (ad == facebookView && facebookView != null) {
            viewGroup.removeAllViews();
            viewGroup.addView(facebookView);
            super.onAdLoaded(ad);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        // After reporting the click the adapter tears itself down, so one banner yields at most
        // one click report.
        if (ad == facebookView && facebookView != null) {
            super.onAdClicked(ad);
            this.invalidateAd();
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        // Each impression logged for the current view is reported to the listener as a banner
        // show.
        if (ad == facebookView && facebookView != null) {
            mediationListener.onBannerShow();
        }
    }
}
