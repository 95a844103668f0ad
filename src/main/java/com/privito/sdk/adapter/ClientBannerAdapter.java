/*
 * The mediation layer drives the adapter through loadAd, registerImpression, interruptLoadAd and
 * invalidateAd, while the hosting activity forwards its lifecycle and the MRAIDView calls back as
 * the page loads or closes or when a link is opened. An invalidated flag, set once and never
 * cleared, makes every later call and callback a no-op, so a discarded adapter reports nothing
 * more. Callbacks from any view other than the current mraidView are ignored. Expand, resize and
 * the phone, calendar, video, picture and SMS features are not carried out.
 */
package com.privito.sdk.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.privito.sdk.b.click.ClickUrlListener;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mraid.MRAIDNativeFeatureListener;
import com.privito.sdk.mraid.MRAIDView;
import com.privito.sdk.mraid.MRAIDViewListener;
import com.privito.sdk.network.response.TrackingUrls;

/**
 * Shows the ad server's own banner: its HTML in an {@link MRAIDView} in the container. The view is
 * added hidden and replaces the container's other views once its page has loaded. A link the ad
 * opens is a click: reported, then opened in the browser.
 */
public class ClientBannerAdapter implements BannerMediationAdapter, MRAIDViewListener, MRAIDNativeFeatureListener {

    private final Activity activity;
    private final ViewGroup container;
    private final BannerSize bannerSize;
    private final String html;
    private final TrackingUrls callbacks;
    private final BannerMediationListener listener;

    /**
     * Null before loadAd, when the HTML is empty, and after invalidateAd; non-null means the view
     * is in the container.
     */
    private MRAIDView mraidView;
    /**
     * Once true it stays true, so an adapter cannot be loaded again after invalidation.
     */
    private boolean invalidated;

    public ClientBannerAdapter(Activity activity,
                               ViewGroup container,
                               BannerSize bannerSize,
                               String html,
                               TrackingUrls callbacks,
                               BannerMediationListener listener) {
        this.activity = activity;
        this.container = container;
        this.bannerSize = bannerSize;
        this.html = html;
        this.callbacks = callbacks;
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        if (invalidated) {
            return;
        }
        listener.onStartLoad();
        // Null or empty HTML fails at once, so the listener sees onStartLoad directly followed by
        // the failure.
        if (TextUtils.isEmpty(html)) {
            listener.onFailedToLoad(AdapterStatus.ERROR);
            return;
        }
        // This adapter serves as both the view listener and the native feature listener.
        mraidView = new MRAIDView(activity, null, html, this, this, false);
        // Kept hidden so the current banner stays on screen while the page loads; mraidViewLoaded
        // makes it visible.
        mraidView.setVisibility(View.INVISIBLE);
        // The banner height is in dp and is turned into pixels: for example 50 dp at density 2.0
        // gives 100 px, while the width fills the container.
        final int height = Math.round(bannerSize.height * activity.getResources().getDisplayMetrics().density);
        container.addView(mraidView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    @Override
    public void registerImpression() {
        // No impression is reported before a view exists or after invalidation.
        if (!invalidated && mraidView != null) {
            listener.onBannerShow(callbacks.impressionUrls);
        }
    }

    @Override
    public void interruptLoadAd() {
        // Invalidates first, so a load callback racing with this call is ignored; a second
        // interrupt reports nothing.
        if (!invalidated) {
            invalidateAd();
            listener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void invalidateAd() {
        invalidated = true;
        if (mraidView != null) {
            // The view is removed from its parent before it is destroyed, and nulling it stops the
            // lifecycle calls from reaching it.
            container.removeView(mraidView);
            mraidView.destroy();
            mraidView = null;
        }
    }

    @Override
    public void onActivityResumed() {
        // Does nothing after invalidation, because mraidView is null by then.
        if (mraidView != null) {
            mraidView.onResume();
        }
    }

    @Override
    public void onActivityPaused() {
        if (mraidView != null) {
            mraidView.onPause();
        }
    }

    @Override
    public void onActivityDestroyed() {
        // Releases the view just like invalidateAd but reports no failure to the listener.
        invalidateAd();
    }

    /* MRAIDViewListener */

    @Override
    public void mraidViewLoaded(MRAIDView view) {
        // Ignores views this adapter no longer owns, such as one replaced or destroyed before its
        // page finished loading.
        if (invalidated || view != mraidView) {
            return;
        }
        // Walks backwards because removeViewAt shifts later children down; with children [old,
        // new], i=1 keeps new and i=0 removes old.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            if (container.getChildAt(i) != view) {
                container.removeViewAt(i);
            }
        }
        view.setVisibility(View.VISIBLE);
        // The listener hears of a loaded banner only here, after the page has loaded, not in
        // loadAd.
        listener.onBannerLoaded();
    }

    @Override
    public void mraidViewExpand(MRAIDView view) {
        // The banner keeps its place in the container.
    }

    @Override
    public void mraidViewClose(MRAIDView view) {
        if (!invalidated && view == mraidView) {
            listener.onBannerClose();
        }
    }

    @Override
    public boolean mraidViewResize(MRAIDView view, int width, int height, int offsetX, int offsetY) {
        // Always answers false to resize requests, and the view is left at its size.
        return false;
    }

    /* MRAIDNativeFeatureListener */

    @Override
    public void mraidNativeFeatureOpenBrowser(String url) {
        if (invalidated) {
            return;
        }
        // The click is reported before the URL is opened, and the impression URLs are passed along
        // with the click URLs.
        listener.onBannerClicked(callbacks.clickUrls, callbacks.impressionUrls);
        new ClickUrlListener(url).openUrl(activity);
    }

    @Override
    public void mraidNativeFeatureCallTel(String url) {
        // not supported
    }

    @Override
    public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
        // not supported
    }

    @Override
    public void mraidNativeFeaturePlayVideo(String url) {
        // not supported
    }

    @Override
    public void mraidNativeFeatureStorePicture(String url) {
        // not supported
    }

    @Override
    public void mraidNativeFeatureSendSms(String url) {
        // not supported
    }
}
