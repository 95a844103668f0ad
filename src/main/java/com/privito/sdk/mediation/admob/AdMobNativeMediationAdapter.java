/*
 * Abstract base that drives an AdMob AdLoader for one native ad format and relays its outcome to
 * the SDK's NativeMediationListener. As an AdListener it receives AdMob's load, failure and click
 * callbacks. When an ad is shown it moves the SDK view's children into an AdMob native view, and a
 * ViewImpressionTrackerManager reports impressions back through recordImpression. Subclasses
 * supply forAdType, which picks the format on the loader, and buildAdView, which wraps the loaded
 * ad. A one-way isDestroyed flag, set by invalidateAd, blocks further loads and mutes every
 * listener notification made here.
 */
package com.privito.sdk.mediation.admob;

import android.content.Context;
import android.util.Printer;
import android.view.View;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.Dumpable;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.ViewImpressionTracker;
import com.privito.sdk.mediation.ViewImpressionTrackerManager;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.nativead.NativeAdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

abstract class AdMobNativeMediationAdapter extends AdListener implements Dumpable,
        NativeMediationAdapter, ViewImpressionTracker.Listener {

    /**
     * Not private, so subclasses in this package can reach the listener directly.
     */
    final NativeMediationListener mediationListener;
    private final MediationLogger mediationLogger;
    private final AdRequest adRequest;
    private final AdLoader adLoader;
    private final ViewImpressionTrackerManager impressionTrackerManager;

    /**
     * Set only by invalidateAd and never reset, so an adapter cannot be reused once invalidated.
     */
    private boolean isDestroyed;

    /**
     * forAdType runs inside this constructor, before any subclass field initializers, so an
     * override must not rely on its own fields; the built loader reports to this adapter as its
     * AdListener.
     */
    AdMobNativeMediationAdapter(Args args, Context context, NativeMediationListener mediationListener, MediationLogger mediationLogger) {
        this.mediationListener = mediationListener;
        this.mediationLogger = mediationLogger;
        adRequest = args.buildAdRequest(mediationLogger);
        adLoader = forAdType(new AdLoader.Builder(context, args.adUnitId).withAdListener(this)).build();
        impressionTrackerManager = new ViewImpressionTrackerManager();
    }

    /**
     * Takes a prebuilt request and loader; nothing here attaches this adapter as the loader's
     * AdListener, so callbacks arrive only if the loader was built that way.
     */
    AdMobNativeMediationAdapter(AdRequest adRequest, NativeMediationListener mediationListener, MediationLogger mediationLogger, AdLoader adLoader) {
        this.mediationListener = mediationListener;
        this.mediationLogger = mediationLogger;
        this.adRequest = adRequest;
        this.adLoader = adLoader;
        impressionTrackerManager = new ViewImpressionTrackerManager();
    }

    /**
     * The override registers its native format on the builder and returns it; the constructor then
     * calls build on the result.
     */
    protected abstract AdLoader.Builder forAdType(AdLoader.Builder builder);

    @Override
    public void onActivityResumed() {
    }

    @Override
    public void onActivityPaused() {
    }

    /**
     * Leaving the activity permanently invalidates the adapter and drops its impression trackers.
     */
    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @Override
    public void loadAd() {
        // Skips the call while a load is in flight, so repeated calls issue neither a second
        // request nor a second onStartLoad.
        if (!isDestroyed && !adLoader.isLoading()) {
            adLoader.loadAd(adRequest);
            mediationListener.onStartLoad();
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            // The flag is set before reporting, so any AdMob callback that later arrives for the
            // abandoned load is ignored; a second interrupt does nothing.
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void renderAdView(NativeAdView nativeAdView, VisibilityChecker visibilityChecker, ImpressionOptions impressionOptions) {
        com.google.android.gms.ads.formats.NativeAdView adView = buildAdView(nativeAdView);
        // Null means the subclass has no loaded ad to wrap; the SDK view is then left untouched.
        if (adView == null) {
            mediationLogger.error("[AdMob] nativeAd does not available for showing");
        } else {
            // The count is read once and the first child is taken each time, so every child moves
            // in order before removeAllViews below.
            final int count = nativeAdView.getChildCount();
            for (int i = 0; i < count; i++) {
                final View childView = nativeAdView.getChildAt(0);
                if (childView != null) {
                    nativeAdView.removeView(childView);
                    adView.addView(childView);
                }
            }
            // After the loop the SDK view holds only the AdMob view, which now wraps the original
            // children.
            nativeAdView.removeAllViews();
            nativeAdView.addView(adView);
            // Tracking is attached to the outer SDK view; if it cannot be added the ad stays shown
            // but no impression is reported.
            if (!impressionTrackerManager.add(nativeAdView, this, impressionOptions, visibilityChecker)) {
                mediationLogger.error("[AdMob] nativeAd was unable to track impression");
            }
        }
    }

    @Override
    public void invalidateAd() {
        isDestroyed = true;
        // Unlike clear, this also sets the flag, so it cannot be undone.
        impressionTrackerManager.clear();
    }

    @Override
    public void clear() {
        // Drops trackers but keeps the adapter usable for another load and render.
        impressionTrackerManager.clear();
    }

    @Override
    public void recordImpression(View view) {
        if (!isDestroyed) {
            mediationListener.onBannerShow();
        }
    }

    @Override
    public void dump(Printer pw, String prefix) {
        // The identity hash in hex tells instances apart even when toString is overridden;
        // trackers are dumped two spaces deeper.
        pw.println(prefix + "AdMobNativeMediationAdapter (" + this.toString() + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        impressionTrackerManager.dump(pw, prefix + "  ");
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        if (!isDestroyed) {
            // Only no-fill maps to EMPTY; every other AdMob code is reported as ERROR.
            switch (errorCode) {
                case AdRequest.ERROR_CODE_NO_FILL:
                    mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                    break;
                default:
                    mediationListener.onFailedToLoad(AdapterStatus.ERROR);
                    break;
            }
        }
    }

    @Override
    public void onAdOpened() {
        if (!isDestroyed) {
            mediationListener.onBannerClicked();
        }
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdLeftApplication() {
        if (!isDestroyed) {
            mediationListener.onBannerClicked();
        }
    }

    /**
     * May return null when no ad is ready; renderAdView then logs and shows nothing.
     */
    protected abstract com.google.android.gms.ads.formats.NativeAdView buildAdView(NativeAdView nativeAdView);
}
