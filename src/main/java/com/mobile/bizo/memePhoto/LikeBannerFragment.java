/*
 * Menu screen that gives a string resource through getLogger and loads a banner ad, keyed by the
 * primary key, into the content view it is handed. Resume, pause and view-destroy events are then
 * forwarded to that banner.
 */
package com.mobile.bizo.memePhoto;

import android.view.ViewGroup;

import com.privito.sdk.banner.BannerAd;
import com.mobile.bizo.tattoolibrary.MenuFragment;

public final class LikeBannerFragment extends MenuFragment {
    private BannerAd bannerAd;

    @Override
    protected final int getLogger() {
        return R.string.menu_like_option_love_tattoo;
    }

    @Override
    protected final boolean loadAd(String tag, ViewGroup contentView, boolean hideParentIfAdNotShowed) {
        getApp();
        final String adUnitId = TattooApp.getPrimaryKey();
        bannerAd = NestedScrollHelper.loadBanner(getActivity(), adUnitId, contentView, hideParentIfAdNotShowed);
        
        // Returns false when loadBanner made no banner, as in the pro version, and the hooks below
        // then leave the banner alone.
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
