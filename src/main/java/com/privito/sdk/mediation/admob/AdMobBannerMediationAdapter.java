/*
 * Drives a Google Mobile Ads banner AdView for the SDK's banner mediation, with the adapter acting
 * as its own AdListener. loadAd starts a request built from Args. onAdLoaded places the view in
 * the host container and reports success. Failure, click or interruption all tear the view down
 * through invalidateAd. The isDestroyed flag that invalidateAd sets is checked by the load,
 * impression and callback paths, so after teardown later calls do nothing and the adapter cannot
 * be reused.
 */
package com.privito.sdk.mediation.admob;

import android.content.Context;
import android.view.ViewGroup;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.MediationLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

class AdMobBannerMediationAdapter extends AdListener implements BannerMediationAdapter {

    private final Args args;
    private final BannerMediationListener mediationListener;
    private final MediationLogger mediationLogger;
    private final ViewGroup viewGroup;
    private AdView adView;
    /**
     * Set once by invalidateAd and never cleared.
     */
    private boolean isDestroyed;

    /**
     * Creates the AdView from the container's context and sizes it from bannerSize before
     * delegating.
     */
    AdMobBannerMediationAdapter(Args args,
                                BannerSize bannerSize,
                                ViewGroup viewGroup,
                                BannerMediationListener mediationListener,
                                MediationLogger mediationLogger) {
        this(args, viewGroup, buildAdView(viewGroup.getContext(), bannerSize), mediationListener, mediationLogger);
    }

    /**
     * Takes a prepared AdView; the ad unit id and this listener are attached here, so view must be
     * non-null.
     */
    AdMobBannerMediationAdapter(Args args,
                                ViewGroup viewGroup,
                                AdView view,
                                BannerMediationListener mediationListener,
                                MediationLogger mediationLogger) {
        this.args = args;
        this.mediationListener = mediationListener;
        this.mediationLogger = mediationLogger;
        this.viewGroup = viewGroup;
        this.adView = view;
        this.adView.setAdUnitId(this.args.adUnitId);
        this.adView.setAdListener(this);
    }

    private static AdView buildAdView(Context context, BannerSize bannerSize) {
        AdView adView = new AdView(context);
        adView.setAdSize(getAdSize(bannerSize));
        return adView;
    }

    /**
     * Only BANNER_SIZE_728x90 maps to LEADERBOARD; every other BannerSize value falls back to the
     * standard BANNER size.
     */
    private static AdSize getAdSize(BannerSize bannerSize) {
        AdSize adSize;
        switch (bannerSize) {
            case BANNER_SIZE_728x90:
                adSize = AdSize.LEADERBOARD;
                break;
            default:
                adSize = AdSize.BANNER;
                break;
        }
        return adSize;
    }

    @Override
    public void onActivityPaused() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onActivityResumed() {
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    /**
     * Resumes the view first, because registerImpression pauses it, and only then notifies the
     * listener and issues the request.
     */
    @Override
    public void loadAd() {
        if (!isDestroyed && adView != null) {
            adView.resume();
            mediationListener.onStartLoad();
            adView.loadAd(args.buildAdRequest(mediationLogger));
        }
    }

    /**
     * Treated as a failed load: the view is destroyed and ERROR is reported. The isDestroyed guard
     * means this happens only once.
     */
    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    /**
     * Reports the show immediately and pauses the view one second later. The runnable re-checks
     * adView because invalidateAd may have nulled it in the meantime.
     */
    @Override
    public void registerImpression() {
        if (!isDestroyed && adView != null) {
            adView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adView != null) {
                        adView.pause();
                    }
                }
            }, 1000);
            mediationListener.onBannerShow();
        }
    }

    /**
     * Repeated calls are harmless because adView is null after the first. The listener is detached
     * before destroy so late callbacks do not reach this adapter.
     */
    @Override
    public void invalidateAd() {
        isDestroyed = true;
        viewGroup.removeView(adView);
        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
        }
    }

    /**
     * Clears whatever the container held before adding this view, so only the banner remains.
     */
    @Override
    public void onAdLoaded() {
        if (!isDestroyed && adView != null) {
            viewGroup.removeAllViews();
            viewGroup.addView(adView);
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
    public void onAdClosed() {
    }

    /**
     * An open counts as a click. The view is destroyed before the click is reported, so a later
     * open or leave-application callback is ignored.
     */
    @Override
    public void onAdOpened() {
        if (!isDestroyed) {
            invalidateAd();
            mediationListener.onBannerClicked();
        }
    }

    /**
     * Shares the click path, so whichever of open or leave-application arrives first reports the
     * single click.
     */
    @Override
    public void onAdLeftApplication() {
        onAdOpened();
    }
}
