/*
 * Adapts the VunglePub singleton to the mediation video interface and acts as its event listener.
 * The constructor only validates the app id and fetches the singleton; the SDK is initialized,
 * configured and given this listener in loadAd. Success is reported either at once in loadAd or
 * later from onAdPlayableChanged, and isNotified ensures onBannerLoaded is sent only once. SDK
 * events are posted to the activity's UI thread before they reach the mediation listener.
 * invalidateAd sets isDestroyed and removes the listener, so later events are dropped.
 */
package com.privito.sdk.mediation.vungle;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.privito.sdk.mediation.VideoMediationListener;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.util.Map;

class VungleVideoMediationAdapter implements VideoMediationAdapter, EventListener {

    private final Activity activity;
    private final VideoMediationListener mediationListener;
    private final String vungleId;
    private final VunglePub vunglePub;
    /**
     * Applied through setBackButtonImmediatelyEnabled each time loadAd runs.
     */
    private final boolean closeButtonEnabled;
    private final MediationLogger mediationLogger;
    /**
     * Becomes true once success has been reported, either from loadAd or from onAdPlayableChanged,
     * so the second path does not report it again.
     */
    private boolean isNotified;
    private boolean isDestroyed;

    VungleVideoMediationAdapter(@NonNull Activity activity,
                                @NonNull Map<String, String> serverParameters,
                                boolean closeButtonEnabled,
                                @NonNull VideoMediationListener mediationListener,
                                @NonNull MediationLogger mediationLogger)
            throws InvalidConfigurationException {
        this.mediationLogger = mediationLogger;
        Args args = new Args.Builder(serverParameters).build();
        this.activity = activity;
        this.mediationListener = mediationListener;
        this.vungleId = args.appId;
        this.closeButtonEnabled = closeButtonEnabled;
        this.vunglePub = VunglePub.getInstance();
    }

    /**
     * This constructor is for tests. It takes a ready VunglePub, skips parameter validation and
     * always enables the back button.
     */
    @VisibleForTesting
    VungleVideoMediationAdapter(Activity activity,
                                VideoMediationListener mediationListener,
                                MediationLogger mediationLogger,
                                String vungleId,
                                VunglePub vunglePub) {
        this.mediationLogger = mediationLogger;
        this.activity = activity;
        this.mediationListener = mediationListener;
        this.vungleId = vungleId;
        this.vunglePub = vunglePub;
        closeButtonEnabled = true;
    }

    @Override
    public void onActivityPaused() {
        // Pause and resume are passed to the SDK so that it follows the activity lifecycle.
        vunglePub.onPause();
    }

    @Override
    public void onActivityResumed() {
        vunglePub.onResume();
    }

    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @Override
    public void loadAd() {
        if (!isDestroyed) {
            try {
                // Initialization, back-button configuration and listener registration happen on
                // every load. Any exception is logged and reported as an ERROR failure.
                vunglePub.init(activity, vungleId);
                vunglePub.getGlobalAdConfig().setBackButtonImmediatelyEnabled(closeButtonEnabled);
                vunglePub.setEventListeners(this);
            } catch (Exception e) {
                mediationLogger.error("Vungle Banner Controller initialization error: ", e);
                mediationListener.onFailedToLoad(AdapterStatus.ERROR);
            }
            // The playable check decides whether to report success now or wait for an
            // onAdPlayableChanged event.
            if (vunglePub.isAdPlayable()) {
                isNotified = true;
                mediationListener.onBannerLoaded();
                mediationLogger.info("Vungle Available");
            } else {
                mediationListener.onStartLoad();
            }
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void showAd() {
        // Calls the SDK directly; the listener already learned of readiness through
        // onBannerLoaded.
        vunglePub.playAd();
    }

    @Override
    public void invalidateAd() {
        isDestroyed = true;
        // Only this instance is removed from the shared singleton's listeners.
        vunglePub.removeEventListeners(this);
    }

    @Override
    public void onAdEnd(final boolean wasSuccessfulView, final boolean wasCallToActionClicked) {
        // isDestroyed is checked when the event arrives, not when the posted runnable later runs.
        if (!isDestroyed) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediationLogger.info("Vungle video was view. Is Completed View: " + wasSuccessfulView);
                    // Inside the runnable the order is: completion if the view succeeded, then the
                    // click if the call to action was tapped, then close in every case. For
                    // example, an unsuccessful view with a click yields onBannerClicked followed
                    // by onBannerClose.
                    if (wasSuccessfulView) {
                        mediationListener.onVideoComplete();
                    }
                    mediationLogger.info("Vungle AdEnd Is Clicked View: " + wasCallToActionClicked);
                    if (wasCallToActionClicked) {
                        mediationListener.onBannerClicked();
                        mediationLogger.info("Vungle banner was clicked");
                    }
                    mediationListener.onBannerClose();
                }
            });
        }
    }

    @Override
    public void onAdStart() {
        if (!isDestroyed) {
            mediationLogger.info("Vungle AdStart");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediationListener.onBannerShow();
                }
            });
        }
    }

    @Override
    public void onAdUnavailable(String s) {
        // Unavailability is reported with status EMPTY, unlike the ERROR that interruptions and
        // init exceptions report.
        mediationLogger.info("Vungle is unavailable bacause: " + s);
        invalidateAd();
        mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
    }

    @Override
    public void onAdPlayableChanged(boolean isAdPlayable) {
        // Only a change to playable counts; changes to not playable, and any change after the
        // first notification, are ignored.
        if (!isDestroyed && !isNotified && isAdPlayable) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediationListener.onBannerLoaded();
                    mediationLogger.info("Vungle Available");
                }
            });
            // The flag is set right after posting, not inside the runnable, so a second playable
            // event that arrives before the runnable runs cannot post another notification.
            isNotified = true;
        }
    }

    static final class Args {
        private final String appId;

        private Args(String appId) {
            this.appId = appId;
        }

        static final class Builder {
            static final String APP_ID = "app_id";
            private final String appId;


            private Builder(Map<String, String> serverParameters) {
                this.appId = serverParameters.get(APP_ID);
            }

            private Args build() throws InvalidConfigurationException {
                // A missing value gives "Illegal parameter value app_id=[null]" and an empty value
                // gives "app_id=[]", with no trailing exclamation mark.
                if (TextUtils.isEmpty(appId)) {
                    throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]", APP_ID, appId));
                }
                return new Args(appId);
            }
        }
    }
}
