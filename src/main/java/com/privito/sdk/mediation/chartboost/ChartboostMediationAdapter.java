/*
 * Drives Chartboost interstitials. The adapter forwards activity lifecycle events and load/show
 * requests to the static Chartboost SDK. Its delegate receives the SDK's callbacks and turns them
 * into listener events. The two share a destroyed state set by invalidateAd(); after that, loads
 * are ignored and delegate callbacks stop reaching the listener. Because the SDK holds one
 * delegate, loadAd() reinstalls this adapter's delegate each time. Callbacks are filtered by
 * location, so events for other placements are only logged.
 */
package com.privito.sdk.mediation.chartboost;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.privito.sdk.Privito;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

abstract class ChartboostMediationAdapter implements InterstitialMediationAdapter {

    protected final Activity activity;
    protected final String location;

    private final BaseChartboostDelegate chartboostDelegate;
    private final InterstitialMediationListener mediationListener;
    /**
     * Set only by invalidateAd(). Once it is true, loadAd and interruptLoadAd do nothing.
     */
    private boolean isDestroyed;

    ChartboostMediationAdapter(@NonNull Activity activity,
                               @NonNull Args args,
                               @NonNull BaseChartboostDelegate chartboostDelegate,
                               @NonNull InterstitialMediationListener mediationListener,
                               @NonNull MediationLogger mediationLogger) throws InvalidConfigurationException {
        this.activity = activity;
        this.chartboostDelegate = chartboostDelegate;
        this.mediationListener = mediationListener;
        this.location = args.location;
        // The wrapper starts the SDK on the first call only and returns the same instance
        // afterwards. Its stored credentials are therefore those of the first adapter created this
        // way.
        final ChartboostWrapper chartboost = ChartboostWrapper.startWithAppId(activity, args.appId, args.appSignature);

        // A later configuration with a different app ID cannot restart the SDK under new
        // credentials, so it is rejected. The comparison ignores case, so IDs that differ only in
        // letter case pass.
        if (!chartboost.appId.equalsIgnoreCase(args.appId)) {
            throw new InvalidConfigurationException("Chartboost works only with one app ID.");
        }
        if (!chartboost.appSignature.equalsIgnoreCase(args.appSignature)) {
            throw new InvalidConfigurationException("Chartboost works only with one app signature.");
        }

        // With auto-caching off, ads are fetched only when loadAd() calls cacheInterstitial.
        Chartboost.setAutoCacheAds(false);
        Chartboost.setLoggingLevel(mediationLogger.isDebugMode()
                ? CBLogging.Level.ALL
                : CBLogging.Level.NONE);
        Chartboost.setMediation(Chartboost.CBMediation.CBMediationOther, Privito.sdkVersion());
        // Runs for every adapter built through this constructor, even when the SDK was already
        // started earlier.
        Chartboost.onCreate(activity);
    }

    /**
     * Sets only the fields. SDK startup and configuration are left to the caller.
     */
    ChartboostMediationAdapter(@NonNull Activity activity,
                               @NonNull BaseChartboostDelegate chartboostDelegate,
                               @NonNull InterstitialMediationListener mediationListener,
                               @NonNull String location) {
        this.activity = activity;
        this.chartboostDelegate = chartboostDelegate;
        this.mediationListener = mediationListener;
        this.location = location;
    }

    @Override
    public void onActivityPaused() {
        Chartboost.onPause(activity);
    }

    @Override
    public void onActivityResumed() {
        Chartboost.onResume(activity);
    }

    @Override
    public void onActivityDestroyed() {
        // Releases the SDK's hold on the activity, then marks the adapter and delegate destroyed
        // so no later callback reaches the listener.
        Chartboost.onDestroy(activity);
        invalidateAd();
    }

    @Override
    public void loadAd() {
        if (!isDestroyed) {
            // The delegate is set on every load because the SDK keeps only one, and another
            // adapter may have replaced it since.
            Chartboost.setDelegate(chartboostDelegate);
            Chartboost.onStart(activity);
            Chartboost.onResume(activity);
            mediationListener.onStartLoad();
            // If an ad for this location is already cached, the load completes at once. Otherwise
            // the result arrives later through didCacheInterstitial or didFailToLoadInterstitial.
            if (Chartboost.hasInterstitial(location)) {
                mediationListener.onBannerLoaded();
            } else {
                Chartboost.cacheInterstitial(location);
            }
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            // Invalidating before reporting the failure stops a later cache callback from also
            // reporting a successful load.
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void showAd() {
        Chartboost.onResume(activity);
        // The outcome is reported by the delegate through didDisplayInterstitial,
        // didClickInterstitial and didCloseInterstitial.
        Chartboost.showInterstitial(location);
    }

    @Override
    public void invalidateAd() {
        isDestroyed = true;
        chartboostDelegate.setDestroyed(true);
    }

    static class BaseChartboostDelegate extends ChartboostDelegate {

        protected final MediationLogger logger;
        protected final InterstitialMediationListener listener;
        protected final String location;
        /**
         * Mirrors the adapter's destroyed flag. While it is true, every location-checked callback
         * only logs.
         */
        protected boolean destroyed;

        /**
         * Set by the first display seen at this location. After that the SDK is told not to
         * request or display more interstitials, and load results are no longer reported.
         */
        boolean impressionRecorded;

        BaseChartboostDelegate(@NonNull String location,
                               @NonNull InterstitialMediationListener listener,
                               @NonNull MediationLogger logger) {
            this.logger = logger;
            this.listener = listener;
            this.location = location;
        }

        private void setDestroyed(boolean destroyed) {
            // The hex hash code in each log line tells delegate instances apart, since several
            // adapters may in turn become the SDK's delegate.
            logger.debug("Chartboost[" + Integer.toHexString(hashCode()) + "].setDestroyed(" + destroyed + ")");
            this.destroyed = destroyed;
        }

        @Override
        public void didInitialize() {
            logger.debug("Chartboost[" + Integer.toHexString(hashCode()) + "].didInitialize()");
            super.didInitialize();
        }

        @Override
        public boolean shouldRequestInterstitial(String location) {
            logger.debug("Chartboost[" + Integer.toHexString(hashCode()) + "].shouldRequestInterstitial(" + location + "):"
                    + !impressionRecorded);
            // The location argument is not consulted. One display at this delegate's location
            // blocks requests for every location.
            return !impressionRecorded;
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            logger.debug("Chartboost[" + Integer.toHexString(hashCode()) + "].shouldDisplayInterstitial(" + location + "):"
                    + !impressionRecorded);
            return !impressionRecorded;
        }

        @Override
        public void didCacheInterstitial(String location) {
            logger.debug("Chartboost[" + Integer.toHexString(hashCode()) + "].didCacheInterstitial(" + location + ")");
            // For example, a delegate for "main" that receives a cache event for "other" only logs
            // it. For "main" it reports a load unless an impression was already recorded.
            if (!destroyed && this.location.equals(location)) {
                if (!impressionRecorded) {
                    listener.onBannerLoaded();
                }
            } else {
                logger.debug(String.format("Ad data not found for location: [%s] in [didCacheInterstitial]", location));
            }
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            logger.error("Chartboost[" + Integer.toHexString(hashCode()) + "].didFailToLoadInterstitial(" + location + ", " + error + ")");
            if (!destroyed && this.location.equals(location)) {
                if (!impressionRecorded) {
                    listener.onFailedToLoad(AdapterStatus.ERROR);
                }
            } else {
                logger.debug(String.format("Ad data not found for location: [%s] in [didFailToLoadInterstitial]", location));
            }
        }

        @Override
        public void didCloseInterstitial(String location) {
            logger.debug("Chartboost[" + Integer.toHexString(hashCode()) + "].didCloseInterstitial(" + location + ")");
            if (!destroyed && this.location.equals(location)) {
                listener.onBannerClose();
            } else {
                logger.debug(String.format("Ad data not found for location: [%s] in [didCloseInterstitial]", location));
            }
        }

        @Override
        public void didClickInterstitial(String location) {
            logger.debug("Chartboost[" + Integer.toHexString(hashCode()) + "].didClickInterstitial(" + location + ")");
            if (!destroyed && this.location.equals(location)) {
                listener.onBannerClicked();
            } else {
                logger.debug(String.format("Ad data not found for location: [%s] in [didClickInterstitial]", location));
            }
        }

        @Override
        public void didDisplayInterstitial(String location) {
            logger.debug("Chartboost[" + Integer.toHexString(hashCode()) + "].didDisplayInterstitial(" + location + ")");
            if (!destroyed && this.location.equals(location)) {
                listener.onBannerShow();
                // Set after notifying the listener, so later cache or failure callbacks for this
                // delegate stay silent.
                impressionRecorded = true;
            } else {
                logger.debug(String.format("Ad data not found for location: [%s] in [didDisplayInterstitial]", location));
            }
        }

        @Override
        public void didFailToRecordClick(String uri, CBError.CBClickError error) {
            logger.error("Chartboost[" + Integer.toHexString(hashCode()) + "].didFailToRecordClick(" + uri + ", " + error + ")");
            super.didFailToRecordClick(uri, error);
        }

    }

}
