/*
 * Wraps the static UnityAds SDK as a video adapter. The constructor validates the game and
 * placement ids, initializes the SDK and registers itself as the SDK's global listener. loadAd
 * reports success at once if the placement already has content; otherwise it signals that loading
 * has started and waits for onUnityAdsReady. showAd plays the placement, and the SDK callbacks are
 * passed on to the mediation listener. Once the isDestroyed flag is set by invalidateAd (on
 * interruption, activity destruction or a finished video), loadAd, interruptLoadAd and every SDK
 * callback do nothing.
 */
package com.privito.sdk.mediation.unityads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.privito.sdk.mediation.VideoMediationListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;

public class UnityAdsVideoMediationAdapter implements VideoMediationAdapter, IUnityAdsListener {

    private final Activity activity;
    private final VideoMediationListener mediationListener;
    private final MediationLogger mediationLogger;
    /**
     * Args guarantees this is non-empty. It is used by both readiness checks and to match
     * onUnityAdsReady events.
     */
    private final String placementId;
    /**
     * Only invalidateAd sets this flag, and nothing resets it, so an adapter cannot be reused
     * after invalidation.
     */
    private boolean isDestroyed;
    private boolean isShown;

    public UnityAdsVideoMediationAdapter(@NonNull Activity activity,
                                         @NonNull Map<String, String> serverParameters,
                                         @NonNull VideoMediationListener mediationListener,
                                         @NonNull MediationLogger mediationLogger)
            throws InvalidConfigurationException {
        Args args = new Args.Builder(serverParameters).build();
        this.activity = activity;
        this.mediationListener = mediationListener;
        this.mediationLogger = mediationLogger;
        this.placementId = args.placementId;
        // Debug mode follows the mediation logger and is set before initialize, so SDK logging
        // uses the same switch from the start.
        UnityAds.setDebugMode(mediationLogger.isDebugMode());
        UnityAds.initialize(activity, args.gameId, this);
        // The SDK holds a single listener for the whole process, so constructing another adapter
        // replaces this one as the receiver of SDK events.
        UnityAds.setListener(this);
    }

    @Override
    public void onActivityPaused() {
    }

    @Override
    public void onActivityResumed() {
    }

    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @Override
    public void loadAd() {
        if (!isDestroyed) {
            // Checks readiness of the configured placement, the same one showAd checks.
            if (UnityAds.isReady(placementId)) {
                mediationListener.onBannerLoaded();
            } else {
                mediationListener.onStartLoad();
            }
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            invalidateAd();
            // The failure is reported after invalidating, because SDK callbacks are ignored from
            // then on and this is the last event the listener will get for this load.
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void showAd() {
        // The ad plays only when the placement has content. Otherwise the miss is logged and no
        // listener method is called.
        if (UnityAds.isReady(placementId)) {
            try {
                UnityAds.show(activity, placementId);
                mediationLogger.info("VideoBanner UnityAds showing");
            } catch (Exception exception) {
                mediationLogger.error("Video banner UnityAds throw exception: ", exception);
            }
        } else {
            mediationLogger.error("Video banner UnityAds haven't content for this placement: " + placementId);
        }
    }

    @Override
    public void invalidateAd() {
        isDestroyed = true;
        // Clears the global listener only if this instance is still the registered one.
        if (UnityAds.getListener() == this) {
            UnityAds.setListener(null);
        }
    }

    @Override
    public void onUnityAdsReady(String s) {
        // Placement ids are compared ignoring case, so a ready event for "VIDEOA" matches a
        // configured "videoA". Ready events for other placements are ignored.
        if (!isDestroyed && placementId.equalsIgnoreCase(s)) {
            mediationLogger.info("UnityAds banner with placement " + s + " Loaded");
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public void onUnityAdsStart(String s) {
        // onBannerShow is suppressed once isShown has been set by a finish event.
        if (!isDestroyed && !isShown) {
            mediationLogger.info("VideoBanner UnityAds onVideoStarted ");
            mediationListener.onBannerShow();
        }
    }

    @Override
    public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
        if (!isDestroyed) {
            // Invalidating first sets isDestroyed and unregisters the listener, so nothing after
            // this close reaches the mediation listener.
            invalidateAd();
            mediationLogger.info("VideoBanner UnityAds finished.");
            // Close is reported for every finish state. Only COMPLETED also reports
            // onVideoComplete; SKIPPED and ERROR are only logged.
            mediationListener.onBannerClose();
            if (finishState == UnityAds.FinishState.SKIPPED) {
                mediationLogger.info("UnityAds banner: video skipped");
            } else if (finishState == UnityAds.FinishState.COMPLETED) {
                mediationLogger.info("VideoBanner UnityAds onVideoFinished ");
                mediationListener.onVideoComplete();
            } else if (finishState == UnityAds.FinishState.ERROR) {
                mediationLogger.info("UnityAds banner: Failed to play.");
            }
            isShown = true;
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
        if (!isDestroyed) {
            mediationLogger.error("UnityAds banner: Fetch Failed with description: " + s);
            // Every SDK error is reported as a load failure with status ERROR, whatever its kind.
            // The adapter is not invalidated here.
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    static final class Args {
        private final String gameId;
        private final String placementId;

        private Args(String gameId, String placementId) {
            this.gameId = gameId;
            this.placementId = placementId;
        }

        static final class Builder {
            /**
             * These are the server-parameter keys that the Builder reads the placement and game
             * ids from.
             */
            private static final String PLACEMENT_ID = "zoneid";
            private static final String GAME_ID = "gameid";

            private final String gameId;
            private final String placementId;

            private Builder(Map<String, String> serverParameters) {
                this.gameId = serverParameters.get(GAME_ID);
                this.placementId = serverParameters.get(PLACEMENT_ID);
            }

            /**
             * The game id is checked first, so when both values are missing the message names
             * gameid. A missing value prints as null, as in "Illegal parameter value
             * gameid=[null]!", and an empty value prints as "gameid=[]!".
             */
            private Args build() throws InvalidConfigurationException {
                if (TextUtils.isEmpty(gameId)) {
                    throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]!", GAME_ID, gameId));
                }
                if (TextUtils.isEmpty(placementId)) {
                    throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]!", PLACEMENT_ID, placementId));
                }
                return new Args(this.gameId, this.placementId);
            }
        }
    }
}
