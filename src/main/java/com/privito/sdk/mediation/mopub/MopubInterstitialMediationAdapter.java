/*
 * Bridges a MoPubInterstitial to the SDK's interstitial mediation interface. It drives load and
 * show on the MoPub object and registers itself as that object's listener, translating MoPub
 * callbacks into SDK listener calls. The isDestroyed flag is shared state: once invalidateAd sets
 * it, loads are ignored and every MoPub callback is dropped, so an invalidated adapter cannot be
 * reused. invalidateAd also detaches the listener, destroys the MoPub object and clears the
 * reference, which is why each use of mopubInterstitial checks for null.
 */
package com.privito.sdk.mediation.mopub;

import android.app.Activity;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.MediationLogger;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

class MopubInterstitialMediationAdapter implements InterstitialMediationAdapter,
        MoPubInterstitial.InterstitialAdListener {

    private final InterstitialMediationListener mediationListener;
    /**
     * Not final because invalidateAd sets it to null.
     */
    private MoPubInterstitial mopubInterstitial;
    private boolean isDestroyed;

    /**
     * Creates the MoPub interstitial for the ad unit from args and registers this adapter to
     * receive its callbacks.
     */
    MopubInterstitialMediationAdapter(Args args, Activity activity, InterstitialMediationListener listener) {
        mediationListener = listener;
        mopubInterstitial = new MoPubInterstitial(activity, args.adUnitId);
        mopubInterstitial.setInterstitialAdListener(this);
    }

    /**
     * Uses a supplied MoPubInterstitial as is; no listener is registered on it here and the logger
     * is not stored.
     */
    MopubInterstitialMediationAdapter(InterstitialMediationListener listener, MediationLogger logger,
                                      MoPubInterstitial mopubInterstitial) {
        this.mopubInterstitial = mopubInterstitial;
        mediationListener = listener;
    }

    @Override
    public void onActivityResumed() {
        // do nothing
    }

    @Override
    public void onActivityPaused() {
        // do nothing
    }

    @Override
    public void onActivityDestroyed() {
        // Invalidating first sets isDestroyed and tears down the MoPub object, so no callbacks are
        // forwarded after the activity is gone.
        invalidateAd();
        if (mopubInterstitial != null) {
            mopubInterstitial.destroy();
        }
    }

    @Override
    public void loadAd() {
        // The start of loading is reported to the listener before MoPub is asked to load.
        if (!isDestroyed) {
            mediationListener.onStartLoad();
            if (mopubInterstitial != null) {
                mopubInterstitial.load();
            }
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            // Invalidating first sets isDestroyed, so any later MoPub callback from the
            // interrupted load is ignored and only this ERROR failure reaches the listener.
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void showAd() {
        // Showing is skipped silently when the ad is not ready or has been invalidated; no
        // callback or log follows.
        if (mopubInterstitial != null && mopubInterstitial.isReady()) {
            mopubInterstitial.show();
        }
    }

    @Override
    public void invalidateAd() {
        // Set before teardown, so the guard in every callback already rejects events that arrive
        // during or after destroy.
        isDestroyed = true;
        if (mopubInterstitial != null) {
            // Detaching the listener before destroy stops MoPub from calling back into this
            // adapter.
            mopubInterstitial.setInterstitialAdListener(null);
            mopubInterstitial.destroy();
            mopubInterstitial = null;
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        if (!isDestroyed) {
            // A loaded interstitial is reported through onBannerLoaded, the listener's load event.
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        if (!isDestroyed) {
            // Failure is terminal: the adapter invalidates itself before reporting, so it must be
            // rebuilt to load again.
            invalidateAd();
            switch(errorCode) {
                // No fill and no video available count as an empty result (EMPTY); every other
                // MoPub error code maps to ERROR.
                case NETWORK_NO_FILL:
                case VIDEO_NOT_AVAILABLE:
                    mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                    break;
                default:
                    mediationListener.onFailedToLoad(AdapterStatus.ERROR);
                    break;
            }
        }
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        if (!isDestroyed) {
            mediationListener.onBannerShow();
        }
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        if (!isDestroyed) {
            mediationListener.onBannerClicked();
        }
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        if (!isDestroyed) {
            mediationListener.onBannerClose();
        }
    }

}
