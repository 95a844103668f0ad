/*
 * Users' content tabs screen that places a banner ad, keyed by the quaternary key, in its content
 * view and relays resume, pause and view-destroy to it.
 */
package com.mobile.bizo.memePhoto;

import android.view.ViewGroup;

import com.privito.sdk.banner.BannerAd;
import com.mobile.bizo.tattoolibrary.social.UsersContentTabsFragment;

public final class SocialBannerFragment extends UsersContentTabsFragment {
    private BannerAd bannerAd;

    @Override
    protected final boolean loadAd(String tag, ViewGroup contentView, boolean hideParentIfAdNotShowed) {
        getApp();
        final String adUnitId = TattooApp.getQuaternaryKey();
        // In the pro version no banner is made, and contentView is hidden at once if
        // hideParentIfAdNotShowed is set; otherwise its visibility follows the load result.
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

        if (bannerAd != null) {
            bannerAd.onActivityDestroyed();
        }
    }
}
