/*
 * Result photo screen that loads a banner ad, keyed by the secondary key, into its content view
 * and keeps the banner in step with the fragment's resume, pause and view-destroy.
 */
package com.mobile.bizo.memePhoto;

import android.view.ViewGroup;

import com.privito.sdk.banner.BannerAd;
import com.mobile.bizo.tattoolibrary.TattooResultPhoto;

public final class PreviewBannerFragment extends TattooResultPhoto {
    private BannerAd bannerAd;

    @Override
    protected final boolean loadAd(String tag, ViewGroup contentView, boolean hideParentIfAdNotShowed) {
        getApp();
        final String adUnitId = TattooApp.getSecondaryKey();
        bannerAd = NestedScrollHelper.loadBanner(getActivity(), adUnitId, contentView, hideParentIfAdNotShowed);

        return bannerAd != null;
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (bannerAd != null) {
            bannerAd.onActivityResumed();
        }

    }

    @Override
    public final void onPause() {
        super.onPause();

        if (bannerAd != null) {
            bannerAd.onActivityPaused();
        }
    }
    
    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // Runs after the superclass has torn down the view; a null banner, left by a skipped load,
        // is passed over.
        if (bannerAd != null) {
            bannerAd.onActivityDestroyed();
        }
    }
}
