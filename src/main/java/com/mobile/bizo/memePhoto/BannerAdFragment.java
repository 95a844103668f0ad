/*
 * Shows a banner ad in the gallery screen's content view, keyed by the quinary key, and forwards
 * resume, pause and view-destroy to the banner so it follows the fragment's lifecycle.
 */
package com.mobile.bizo.memePhoto;

import android.view.ViewGroup;

import com.privito.sdk.banner.BannerAd;
import com.mobile.bizo.tattoolibrary.GalleryFragment;

public final class BannerAdFragment extends GalleryFragment {
    private BannerAd bannerAd;
	@Override
    protected final boolean loadAd(String tag, ViewGroup contentView, boolean hideParentIfAdNotShowed) {
        getApp();
        final String adUnitId = TattooApp.getQuinaryKey();
        // When hideParentIfAdNotShowed is true, loadBanner hides contentView on a failed load or
        // in the pro version, and shows it again once an ad loads.
        bannerAd = NestedScrollHelper.loadBanner(getActivity(), adUnitId, contentView, hideParentIfAdNotShowed);

        return bannerAd != null;
	}

	@Override
	public final void onResume() {
		super.onResume();

        // bannerAd stays null when loading was skipped, so each lifecycle hook checks it first.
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

        if (bannerAd != null) {
            bannerAd.onActivityDestroyed();
        }
    }

}
