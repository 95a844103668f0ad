/*
 * Wraps one AdMob interstitial. It starts loading in the constructor, shows the ad on request and
 * loads the next one after close. loadingStarted is guarded by the synchronized loadAd, loadFailed
 * and showAd. It stops this class from starting a second request while one is pending. It is
 * cleared after a failed load or a show, so a new request can begin. Each show method installs its
 * own AdListener, which replaces the previous one, so the latest call decides what happens on
 * open, close and failure.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.MediationAdapter;

import java.util.Map;

public class AdManager implements AbstractAdManager {

    protected Context context;
    protected Map<Class<? extends MediationAdapter>, Bundle> networkExtrasBundles;

    /**
     * In showFullscreenAdAsync, returning false leaves the loaded ad unshown. It stays ready for a
     * later showFullscreenAd call.
     */
    public static abstract class AdmobCallback extends AdCallback {
        /**
         * @return true if show ad immediately when loaded, false instead
         */
        public boolean onAdLoaded(AbstractAdManager adManager) {
            return true;
        }
    }

    public AdManager(Context context, String admobInterstitialId) {
        this(context, admobInterstitialId, null);
    }

    public AdManager(Context context, String admobInterstitialId, Map<Class<? extends MediationAdapter>, Bundle> networkExtrasBundles) {
        this.context = context;

        this.networkExtrasBundles = networkExtrasBundles;

        createFullscreenAd(context, admobInterstitialId);

        this.fullscreenAdShowed = false;
    }

    private AdRequest createAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Each mediation adapter class gets its own extras bundle. With a null map, the request
        // carries no extras.
        if (networkExtrasBundles != null) {
            for(Map.Entry<Class<? extends MediationAdapter>, Bundle> entry : networkExtrasBundles.entrySet()) {
                builder.addNetworkExtrasBundle(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    private void createFullscreenAd(Context context, String admobInterstitialId) {
        this.fullscreenAd = new InterstitialAd(context);
        fullscreenAd.setAdUnitId(admobInterstitialId);
        // This plain listener only clears loadingStarted on failure, so a later loadAd can retry.
        fullscreenAd.setAdListener(createLoadListener());
        loadAd();
    }

    private InterstitialAd fullscreenAd;
    private boolean loadingStarted;

    /**
     * Returns true only when this call started a request. It returns false if a request is already
     * pending or if loadAd threw. After a throw, the flag is reset so the next call retries.
     */
    protected synchronized boolean loadAd() {
        boolean result = false;

        if(!loadingStarted) {
            loadingStarted = true;

            try {
                fullscreenAd.loadAd(createAdRequest());
                result = true;
            } catch (Throwable t) {
                loadingStarted = false;
            }
        }

        return result;
    }

    private synchronized void loadFailed() {
        loadingStarted = false;
    }

    private AdListener createLoadListener() {
        return new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                loadFailed();
                super.onAdFailedToLoad(errorCode);
            }
        };
    }

    @Override
    public boolean isAdReady() {
        boolean ready = false;

        try {
            // Any Throwable from isLoaded counts as not ready.
            ready = this.fullscreenAd.isLoaded();
        } catch (Throwable t) {}

        return ready;
    }

    /**
     * True between the interstitial's open and close callbacks.
     */
    private boolean fullscreenAdShowed;

    public boolean isFullscreenAdShowed() {
        return fullscreenAdShowed;
    }

    /**
     * Shows ad if it's already loaded
     * @return true if ad is loaded
     */
    @Override
    public boolean showFullscreenAd() {
        return showAd(null, false, null);
    }

    /**
     * Shows ad if it's already loaded, otherwise shows window with button to ad and loads ad for next time (async)
     * @param adsWindowActivity - activity in which window with button to ad will be shown if ad wasn't yet loaded
     * @return true if ad or window with button to ad was shown
     */
    public boolean showFullscreenAdOrAdWindow(AdsWindowActivity adsWindowActivity) {
        return showAd(adsWindowActivity, false, null);
    }

    /**
     * Shows ad if it's already loaded
     * @param exitOnDismiss - kill application when closing ad
     * @return true if ad is loaded
     */
    public boolean showFullscreenAd(boolean exitOnDismiss) {
        return showAd(null, exitOnDismiss, null);
    }

    /**
     * Shows ad if it's already loaded, otherwise notifies callback that ad failed to load
     * @param callback callback for ad events, can be null
     * @return true if ad is loaded
     */
    public boolean showFullscreenAd(final AdmobCallback callback) {
        return showAd(null, false, callback);
    }

    /**
     * Shows ad if it's already loaded, otherwise notifies callback that ad failed to load
     * @param callback callback for ad events, can be null
     * @return true if ad is loaded
     */
    @Override
    public boolean showFullscreenAd(final AdCallback callback) {
        // Passing an anonymous AdmobCallback makes this call resolve to the AdmobCallback overload
        // instead of recursing. The adapter forwards each event only when callback is non-null,
        // and it keeps the default onAdLoaded of true. Because the adapter itself is never null,
        // showAd always reports failure or disabled ads through it.
        return showFullscreenAd(new AdmobCallback() {
            @Override
            public void onAdOpened(AbstractAdManager adManager) {
                if(callback != null) {
                    callback.onAdOpened(adManager);
                }
            }

            @Override
            public void onAdClosed(AbstractAdManager adManager) {
                if(callback != null) {
                    callback.onAdClosed(adManager);
                }
            }

            @Override
            public void onAdFailedToLoad(AbstractAdManager adManager) {
                if(callback != null) {
                    callback.onAdFailedToLoad(adManager);
                }
            }

            @Override
            public void onTimeoutReached(AbstractAdManager adManager) {
                if(callback != null) {
                    callback.onTimeoutReached(adManager);
                }
            }

            @Override
            public void onAdsDisabled(AbstractAdManager adManager) {
                if(callback != null) {
                    callback.onAdsDisabled(adManager);
                }
            }
        });
    }

    private boolean showAd(final AdsWindowActivity adsWindowActivity, final boolean exitOnDismiss, final AdmobCallback callback) {
        // Only one of the window and the callback may be given.
        if(adsWindowActivity != null && callback != null) {
            throw new UnsupportedOperationException("showAd version with adsWindow and callback is not implemented");
        }

        // Outcomes: a ready ad is shown and true is returned. If the ad is not ready but a window
        // was given, the window opens, a load starts and true is returned. Every other case
        // returns false.
        if (isAdsEnabled()) {
            fullscreenAd.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                    fullscreenAdShowed = true;
                    if(callback != null) {
                        callback.onAdOpened(AdManager.this);
                    }
                    super.onAdOpened();
                }

                @Override
                public void onAdClosed() {
                    fullscreenAdShowed = false;
                    if(callback != null) {
                        callback.onAdClosed(AdManager.this);
                    }
                    if(exitOnDismiss) {
                        // The exit comes after onAdClosed, so the caller still hears the close
                        // before the process ends. Otherwise the next ad starts loading.
                        System.exit(0);
                    } else {
                        loadAd();
                    }
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    loadFailed();
                    super.onAdFailedToLoad(errorCode);
                }
            });
            if (isAdReady()) {
                showAd();
                return true;
            } else {
                // ad not loaded yet
                if (adsWindowActivity != null) {
                    adsWindowActivity.showAdsWindow();
                    loadAd();
                    return true;
                } else if(callback != null) {
                    callback.onAdFailedToLoad(this);
                }
            }
        } else if(callback != null) {
            callback.onAdsDisabled(this);
        }

        return false;
    }

    /**
     * The timeout only notifies the callback and does not stop the load. An ad that arrives after
     * onTimeoutReached is still shown if the callback allows it. new Handler() binds to the
     * calling thread's Looper, so the calling thread must have one, such as the main thread.
     */
    public void showFullscreenAdAsync(long timeout, final AdmobCallback callback) {
        if (isAdsEnabled()) {
            final Handler h = new Handler();
            final Runnable timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    if(callback != null) {
                        callback.onTimeoutReached(AdManager.this);
                    }
                }
            };

            h.postDelayed(timeoutRunnable, timeout);

            final AdListener showAdListener = new AdListener() {
                // adLoaded makes the listener act on the first load only, whether that came from
                // the direct call below or from the SDK.
                private boolean adLoaded = false;

                private void cancelTimeout() {
                    h.removeCallbacks(timeoutRunnable);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    loadFailed();
                    cancelTimeout();
                    if(callback != null) {
                        callback.onAdFailedToLoad(AdManager.this);
                    }
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public synchronized void onAdLoaded() {
                    if (!adLoaded) {
                        adLoaded = true;
                        cancelTimeout();
                        // A null callback means the ad is shown at once.
                        if(callback == null || callback.onAdLoaded(AdManager.this)) {
                            showAd();
                        }
                    }
                    super.onAdLoaded();
                }

                @Override
                public void onAdOpened() {
                    fullscreenAdShowed = true;
                    if(callback != null) {
                        callback.onAdOpened(AdManager.this);
                    }
                    super.onAdOpened();
                }

                @Override
                public void onAdClosed() {
                    fullscreenAdShowed = false;
                    // The plain load listener is restored before reloading, so the next load does
                    // not rerun this flow and show itself.
                    fullscreenAd.setAdListener(createLoadListener());
                    loadAd();
                    if(callback != null) {
                        callback.onAdClosed(AdManager.this);
                    }
                    super.onAdClosed();
                }
            };

            fullscreenAd.setAdListener(showAdListener);

            if (isAdReady()) {
                // An ad that is already loaded gets no new SDK callback, so the listener is called
                // directly to cancel the timeout and show.
                showAdListener.onAdLoaded();
            } else {
                loadAd();
            }
        } else if(callback != null) {
            callback.onAdsDisabled(this);
        }
    }

    protected synchronized void showAd() {
        fullscreenAd.show();
        // Clearing the flag after show lets the next loadAd request a fresh ad.
        loadingStarted = false;
    }

    /**
     * A hook for subclasses. Here it always returns true, so the ads-disabled branches in this
     * class never run.
     */
    protected boolean isAdsEnabled() {
        return true;
    }
}
