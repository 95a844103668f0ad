/*
 * Puts a banner ad into the share dialog's adContainer, using the tertiary key, and passes the
 * fragment's resume, pause and view-destroy events on to that banner.
 */
package com.mobile.bizo.memePhoto;

import com.privito.sdk.banner.BannerAd;
import com.mobile.bizo.tattoolibrary.ShareDialogFragment;

public final class ApplicationBannerFragment extends ShareDialogFragment {
    private BannerAd bannerAd;

    @Override
    protected final boolean loadAd(String tag) {
        getActivity().getApplication();
        final String adUnitId = TattooApp.getTertiaryKey();
        // Passing false leaves the container's visibility unchanged, whether or not an ad loads.
        bannerAd = NestedScrollHelper.loadBanner(getActivity(), adUnitId, adContainer, false);

        // False when loadBanner made no banner, as in the pro version; the lifecycle hooks then
        // skip the banner.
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

        if (bannerAd != null) {
            bannerAd.onActivityDestroyed();
        }
    }

}
