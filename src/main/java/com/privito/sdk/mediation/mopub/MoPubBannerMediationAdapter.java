/*
 * Shows a MoPub banner inside a host ViewGroup and reports its lifecycle to a
 * BannerMediationListener. loadAd starts a request on the MoPubView, and MoPub answers through
 * onBannerLoaded, onBannerFailed or onBannerClicked. Load and click callbacks are accepted only
 * while the adapter is live and only for its own view. invalidateAd is the one teardown path: it
 * sets isDestroyed, destroys and detaches the view, and after that no method reaches the listener
 * again.
 */
package com.privito.sdk.mediation.mopub;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.mopub.common.util.Views;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

class MoPubBannerMediationAdapter implements BannerMediationAdapter, MoPubView.BannerAdListener {
    private final ViewGroup viewGroup;
    private final BannerMediationListener mediationListener;
    @Nullable
    private MoPubView moPubView;

    /**
     * Set by invalidateAd and never cleared, so an adapter cannot be reused after teardown.
     */
    private boolean isDestroyed;

    MoPubBannerMediationAdapter(@NonNull Args args, @NonNull ViewGroup viewGroup, @NonNull BannerMediationListener listener) {
        this(buildMoPubView(viewGroup.getContext(), args), viewGroup, listener);
    }

    /**
     * Registers this adapter as the view's banner listener so MoPub's callbacks arrive here; a
     * caller can also pass in a prebuilt view this way.
     */
    MoPubBannerMediationAdapter(@NonNull MoPubView moPubView, @NonNull ViewGroup viewGroup, @NonNull BannerMediationListener listener) {
        this.mediationListener = listener;
        this.viewGroup = viewGroup;

        this.moPubView = moPubView;
        this.moPubView.setBannerAdListener(this);
    }

    @NonNull
    private static MoPubView buildMoPubView(@NonNull Context context, @NonNull Args args) {
        MoPubView moPubView = new MoPubView(context);
        moPubView.setAdUnitId(args.adUnitId);
        // With autorefresh off, a new ad is fetched only when loadAd is called.
        moPubView.setAutorefreshEnabled(false);
        return moPubView;
    }

    @Override
    public void onActivityResumed() { }

    @Override
    public void onActivityPaused() { }

    @Override
    public void onActivityDestroyed() {
        this.invalidateAd();
    }

    @Override
    public void loadAd() {
        if (!this.isDestroyed && moPubView != null) {
            mediationListener.onStartLoad();
            moPubView.loadAd();
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!this.isDestroyed) {
            // Teardown happens before the ERROR report, so any late MoPub callback for the
            // interrupted request is ignored.
            this.invalidateAd();
            this.mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void registerImpression() {
        if (!this.isDestroyed && moPubView != null) {
            mediationListener.onBannerShow();
        }
    }

    @Override
    public void invalidateAd() {
        // The flag is set first so that any callback arriving while the view is destroyed is
        // already rejected.
        this.isDestroyed = true;
        if (moPubView != null) {
            moPubView.destroy();
            // Unhooking the listener stops further callbacks, and nulling the field makes a
            // repeated invalidateAd skip this block.
            moPubView.setBannerAdListener(null);
            Views.removeFromParent(moPubView);
            moPubView = null;
        }
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        if (this.isContains(banner)) {
            // Clears whatever the container held before, such as an earlier creative, so only this
            // banner is shown.
            viewGroup.removeAllViews();
            viewGroup.addView(moPubView);
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        if (!this.isDestroyed) {
            this.invalidateAd();
            // NETWORK_NO_FILL and VIDEO_NOT_AVAILABLE mean no ad was available and map to EMPTY;
            // any other code maps to ERROR.
            switch (errorCode) {
                case NETWORK_NO_FILL:
                case VIDEO_NOT_AVAILABLE:
                    mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                    break;
                default:
                    mediationListener.onFailedToLoad(AdapterStatus.ERROR);
            }
        }
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        if (this.isContains(banner)) {
            // A click ends this adapter: the view is torn down before the click is reported, so
            // later loadAd or registerImpression calls do nothing.
            this.invalidateAd();
            mediationListener.onBannerClicked();
        }
    }

    @Override
    public void onBannerExpanded(MoPubView banner) { }

    @Override
    public void onBannerCollapsed(MoPubView banner) { }

    /**
     * Compares by reference, so callbacks from any other MoPubView instance, or any arriving after
     * teardown, are rejected.
     */
    private boolean isContains(@NonNull MoPubView subject) {
        return !this.isDestroyed &&
                this.moPubView != null &&
                subject == this.moPubView;
    }
}
