/*
 * Shared base for the NativeX interstitial and video adapters, wrapping the static
 * MonetizationManager API. The parsing constructor validates app_id and placement and starts a
 * session. loadAd either reports an ad that is already ready, fetches one, or, while no session id
 * exists, sets isWaitingForSession so that the session callback retries the load. Fetch and show
 * register this object for AdEvent callbacks, which onEvent maps to listener calls, and subclasses
 * decide only what a completed video does. isDestroyed, set by invalidateAd, silences loads and
 * events, while isNotified keeps the loaded event from being reported twice within one load.
 */
package com.privito.sdk.mediation.nativex;

import android.app.Activity;
import android.text.TextUtils;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationListener;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

import java.util.Map;

abstract class NativeXMediationAdapter<Listener extends MediationListener> implements InterstitialMediationAdapter, VideoMediationAdapter, OnAdEventV2 {

    private final MediationLogger mediationLogger;
    private final Activity activity;
    private final String appId;
    private final String placement;
    /**
     * Package-visible so subclasses can call listener methods such as onVideoComplete.
     */
    final Listener mediationListener;
    /**
     * True while a load requested before a session existed waits for createSessionCompleted to
     * retry it.
     */
    private boolean isWaitingForSession;
    private boolean isDestroyed;
    /**
     * Reset at the start of each load; it guards against reporting onBannerLoaded more than once
     * for that load.
     */
    private boolean isNotified;
    /**
     * Shared by the constructor and onActivityResumed. On success it replays a pending load; on
     * failure it invalidates the adapter and reports ERROR whether or not a load was pending.
     */
    private final SessionListener sessionListener = new SessionListener() {
        @Override
        public void createSessionCompleted(boolean success, boolean monetizationOn, String sessionId) {
            if (success) {
                if (isWaitingForSession) {
                    // The flag is cleared only after the retried load, so a later successful
                    // session does not replay that load again.
                    loadAd();
                    isWaitingForSession = false;
                }
            } else {
                invalidateAd();
                isWaitingForSession = false;
                mediationListener.onFailedToLoad(AdapterStatus.ERROR);
            }
        }
    };

    NativeXMediationAdapter(Activity activity, Map<String, String> serverParameters,
                            Listener listener, MediationLogger logger) throws InvalidConfigurationException {
        mediationLogger = logger;
        Args args = new Args.Builder(serverParameters).build();
        this.activity = activity;
        mediationListener = listener;
        appId = args.appId;
        placement = args.placement;

        // Session setup runs in order: update with the activity, then create the session on the
        // application context, whose result arrives in sessionListener. NativeX logging then
        // follows the SDK debug mode.
        MonetizationManager.update(activity);
        MonetizationManager.createSession(this.activity.getApplicationContext(), appId, sessionListener);
        MonetizationManager.enableLogging(mediationLogger.isDebugMode());
    }

    /**
     * Takes the credentials directly, without validation or session creation; onActivityResumed is
     * the only other place in this class that creates a session.
     */
    NativeXMediationAdapter(Activity activity, Listener listener, MediationLogger logger,
                            String partnerId, String placement) {
        mediationLogger = logger;
        this.activity = activity;
        mediationListener = listener;
        appId = partnerId;
        this.placement = placement;

    }

    @Override
    public void onActivityPaused() {
        // do nothing
    }

    @Override
    public void onActivityResumed() {
        // Each resume requests a new session with the same listener, so a load left waiting for a
        // session is retried once that session completes.
        MonetizationManager.createSession(activity.getApplicationContext(), appId, sessionListener);
    }

    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @Override
    public void loadAd() {
        if (!isDestroyed) {
            String sessionId = MonetizationManager.getSessionId();
            // A null or empty session id means no session yet, so the load is deferred rather than
            // failed.
            if (!TextUtils.isEmpty(sessionId)) {
                isNotified = false;
                if (MonetizationManager.isInitialized()) {
                    // If an ad for the placement is already cached, loaded is reported at once,
                    // with no onStartLoad or fetch. Otherwise onStartLoad is reported before
                    // fetchAd, whose outcome arrives through onEvent.
                    if (MonetizationManager.isAdReady(placement)) {
                        if (!isNotified) {
                            mediationListener.onBannerLoaded();
                            isNotified = true;
                        }
                    } else {
                        mediationListener.onStartLoad();
                        MonetizationManager.fetchAd(activity, placement, this);
                    }
                } else {
                    // When a session id exists but the manager is not initialized, only an error
                    // is logged and the listener is not notified.
                    mediationLogger.error("NativeX don't find Ad already");
                }
            } else {
                isWaitingForSession = true;
            }
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            // Invalidating sets isDestroyed, so NativeX events from the interrupted fetch are
            // dropped and only this ERROR reaches the listener.
            invalidateAd();
            isWaitingForSession = false;
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void showAd() {
        // Showing depends only on NativeX having an ad ready for the placement; otherwise only an
        // error is logged.
        if (MonetizationManager.isAdReady(placement)) {
            MonetizationManager.showReadyAd(activity, placement, this);
        } else {
            mediationLogger.error(String.format("NativeX cann't find Ad for showing [%s]", placement));
        }
    }

    @Override
    public void invalidateAd() {
        // Sets the flag first and then dismisses any ad for the placement; the adapter cannot load
        // again afterwards.
        isDestroyed = true;
        MonetizationManager.dismissAd(placement);
    }

    @Override
    public void onEvent(AdEvent adEvent, AdInfo adInfo, String s) {
        // The adInfo and string arguments are not read, and event types without a case fall
        // through the switch with no effect.
        if (!isDestroyed) {
            switch (adEvent) {
                // Leaving the app is reported as a click.
                case USER_NAVIGATES_OUT_OF_APP:
                    mediationListener.onBannerClicked();
                    break;
                case DISPLAYED:
                    mediationListener.onBannerShow();
                    break;
                case FETCHED:
                    // A FETCHED event that follows an immediate ready notification from loadAd is
                    // ignored for the same load.
                    if (!isNotified) {
                        mediationListener.onBannerLoaded();
                        isNotified = true;
                    }
                    break;
                case VIDEO_COMPLETED:
                    notifyOnVideoComplete();
                    break;
                case DISMISSED:
                    mediationListener.onBannerClose();
                    break;
                // NO_AD maps to EMPTY and ERROR maps to ERROR; unlike interruptLoadAd, neither
                // case invalidates the adapter.
                case NO_AD:
                    mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                    break;
                case ERROR:
                    mediationListener.onFailedToLoad(AdapterStatus.ERROR);
                    break;
            }
        }
    }

    /**
     * Hook for VIDEO_COMPLETED: the video subclass forwards it to the listener, and the
     * interstitial subclass ignores it.
     */
    abstract void notifyOnVideoComplete();

    /**
     * Holds the app_id and placement values read from the server parameters, checked by
     * Builder.build.
     */
    static final class Args {

        private final String appId;
        private final String placement;

        private Args(String appId, String placement) {
            this.appId = appId;
            this.placement = placement;
        }

        static final class Builder {

            static final String APP_ID = "app_id";
            static final String PLACEMENT = "placement";

            private final String appId;
            private final String placement;

            private Builder(Map<String, String> serverParameters) {
                appId = serverParameters.get(APP_ID);
                placement = serverParameters.get(PLACEMENT);
            }

            /**
             * Rejects null or empty values, checking app_id first. For example, parameters with
             * app_id "a" and no placement fail with "Illegal parameter value placement=[null]".
             */
            private Args build() throws InvalidConfigurationException {
                if (TextUtils.isEmpty(appId)) {
                    throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]", APP_ID, appId));
                }
                if (TextUtils.isEmpty(placement)) {
                    throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]", PLACEMENT, placement));
                }
                return new Args(appId, placement);
            }

        }

    }

}
