/*
 * Drives one native ad through loading and display for mediation. loadAd starts the CDN latency
 * measurement and asks the resource loader for the ad's assets. The loader's callbacks stop that
 * measurement and report success or failure to the mediation listener. After loading, the host's
 * views are wired up: one view gets an impression tracker whose recordImpression reports a show,
 * other views send clicks to notifyBannerClicked, and the ad choice view opens its own click URL.
 * The destroyed flag, set by invalidateAd, turns later load results and show or click
 * notifications into no-ops.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.view.View;

import com.privito.sdk.b.click.ClickUrlListener;
import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.mediation.Latent;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.NativeAdResourceLoader;
import com.privito.sdk.mediation.StandaloneVisibilityChecker;
import com.privito.sdk.mediation.ViewImpressionTracker;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.network.response.TrackingUrls;
import com.privito.sdk.nativead.model.AdChoice;
import com.privito.sdk.nativead.model.NativeAssets;

import java.io.IOException;
import java.util.Collection;

class NativeAdPresenter implements View.OnClickListener, Latent, NativeAdResourceLoader.Listener, ViewImpressionTracker.Listener, NativeAssetsAdapter {

    private final Context context;
    private final TrackingUrls callbacks;
    private final Latency.Builder latency;
    private final NativeAdResourceLoader resourceLoader;
    private final NativeAdResourceLoader.Options options;
    private final NativeAssetsMediationListener mediationListener;
    private final AdUnitStorage adUnitStorage;
    private final VisibilityChecker visibilityChecker;

    /**
     * After a successful load this is replaced by a copy rebuilt with the loaded AdData, so
     * getAssets returns the loaded version once onBannerLoaded has fired.
     */
    private NativeAdData nativeAdData;
    /**
     * Set by invalidateAd and never cleared in this class, so a presenter cannot load again after
     * invalidation.
     */
    private boolean destroyed;

    /**
     * Tracker from the latest registerView call; null before any view is registered and after
     * unregisterViews.
     */
    private ViewImpressionTracker impressionTracker;

    /* package */ NativeAdPresenter(Context context, NativeAdData nativeAdData, TrackingUrls callbacks,
                                    AdUnitStorage adUnitStorage, NativeAdResourceLoader.Options options,
                                    NativeAssetsMediationListener mediationListener) {
        // Builds a default resource loader, latency builder and standalone visibility checker; the
        // longer constructor takes these collaborators explicitly.
        this(context, nativeAdData, callbacks, options, new NativeAdResourceLoader(context),
                new Latency.Builder(), new StandaloneVisibilityChecker(), adUnitStorage, mediationListener);
    }

    /* package */ NativeAdPresenter(Context context, NativeAdData nativeAdData,
                                    TrackingUrls callbacks, NativeAdResourceLoader.Options options,
                                    NativeAdResourceLoader resourceLoader,
                                    Latency.Builder latency, VisibilityChecker visibilityChecker,
                                    AdUnitStorage adUnitStorage, NativeAssetsMediationListener mediationListener) {
        this.context = context;
        this.nativeAdData = nativeAdData;
        this.options = options;
        this.resourceLoader = resourceLoader;
        this.latency = latency;
        this.visibilityChecker = visibilityChecker;
        this.adUnitStorage = adUnitStorage;
        this.callbacks = callbacks;
        this.mediationListener = mediationListener;
    }

    @Override
    public void onActivityResumed() {

    }

    @Override
    public void onActivityPaused() {

    }

    @Override
    public void onActivityDestroyed() {
        // Activity destruction is handled like invalidation: the tracker is dropped, the loader is
        // released and later callbacks are ignored.
        invalidateAd();
    }

    @Override
    public void loadAd() {
        if (!destroyed) {
            // The start is reported before the loader runs, so the listener sees onStartLoad
            // before any load result.
            mediationListener.onStartLoad();
            latency.startCdnMeasure();
            resourceLoader.load(nativeAdData.adData, options, this);
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!destroyed) {
            // The presenter invalidates itself before reporting the failure. A loader callback
            // that still arrives then sees destroyed and does not report a second result.
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void invalidateAd() {
        // The flag is set first, so loader callbacks that arrive during or after release are
        // already ignored.
        destroyed = true;
        unregisterViews();
        resourceLoader.release();
    }

    @Override
    public void onAllResourceLoaded(NativeAdData.AdData data) {
        if (!destroyed) {
            latency.stopCdnMeasure();
            // A null from build is treated as a load failure, and the previous nativeAdData is
            // kept.
            NativeAdData nativeAdData = this.nativeAdData.newBuilder().setAdData(data).build();
            if (nativeAdData == null) {
                Logger.error("[Privito] fail to load resources");
                mediationListener.onFailedToLoad(AdapterStatus.ERROR);
            } else {
                this.nativeAdData = nativeAdData;
                mediationListener.onBannerLoaded();
            }
        }
    }

    @Override
    public void onFailedToLoad(IOException e) {
        if (!destroyed) {
            // The measurement is stopped on failure too, so the recorded interval ends whichever
            // way the load finishes.
            latency.stopCdnMeasure();
            Logger.error("[Privito] fail to load resources");
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void registerView(View view) {
        // Each call creates a new tracker and overwrites the reference to the previous one.
        // Impression options come from the ad unit storage.
        impressionTracker = ViewImpressionTracker.from(view, this, adUnitStorage.getImpressionOptions(), visibilityChecker);
    }

    @Override
    public void registerViews(Collection<View> views) {
        for (View view : views) {
            // The presenter is the click listener, so a click on any of these views leads to
            // notifyBannerClicked.
            view.setOnClickListener(this);
        }
    }

    @Override
    public void registerAdChoiceView(View view) {
        AdChoice adChoice = nativeAdData.getAdChoice();
        // Without ad choice data the view is left without a click listener.
        if (adChoice != null) {
            view.setOnClickListener(new ClickUrlListener(adChoice.getClickUrl()));
        }
    }

    @Override
    public void unregisterViews() {
        // Repeated calls do nothing once the tracker has been cleared.
        if (impressionTracker != null) {
            impressionTracker.destroy();
            impressionTracker = null;
        }
    }

    public void notifyBannerShown() {
        if (!destroyed) {
            mediationListener.onBannerShow(callbacks.impressionUrls);
        }
    }

    public void notifyBannerClicked() {
        if (!destroyed) {
            // Click and impression URLs are reported together, and then the destination is opened
            // with the stored context.
            mediationListener.onBannerClicked(callbacks.clickUrls, callbacks.impressionUrls);
            nativeAdData.openDestinationUrl(context);
        }
    }

    @Override
    public NativeAssets getAssets() {
        return nativeAdData;
    }

    @Override
    public void recordImpression(View view) {
        // Called through the ViewImpressionTracker listener; the view argument is not used.
        notifyBannerShown();
    }

    @Override
    public void onClick(View view) {
        notifyBannerClicked();
    }

    @Override
    public Latency getLatency() {
        // Builds a Latency from whatever measurements have been recorded so far.
        return latency.build();
    }

}
