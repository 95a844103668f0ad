/*
 * Implements a video ad unit on the shared banner ad base, always at interstitial size. reloadAd
 * and reloadAndShowAd record whether to show once loaded, then start loading. The base class
 * drives the onAd hooks, which forward to the VideoAdCallback and maintain the loaded flag. When a
 * load finishes with showWhenReady set, showRunnable is posted and ends up calling showAd on the
 * main handler; pausing the activity cancels it. Adapters are built per mediation command by
 * VideoAdapterFactory, each with a VideoAdapterListener that reports video completion to the
 * callback and the server.
 */
package com.privito.sdk.video;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.privito.sdk.adapter.ServerVideoAdapter;
import com.privito.sdk.adapter.VideoAdapter;
import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.BannerState;
import com.privito.sdk.banner.BaseBannerAd;
import com.privito.sdk.banner.ClientAdCommand;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.device.DeviceInfo;
import com.privito.sdk.listeners.VideoAdCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterFactory;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.privito.sdk.mediation.VideoMediationListener;
import com.privito.sdk.network.BannerRequest;
import com.privito.sdk.network.GetAdLoader;
import com.privito.sdk.network.GetAdRequest;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.user.UserDataStorage;

class VideoAdImpl extends BaseBannerAd<VideoMediationAdapter> implements VideoAd {
    private VideoAdCallback callback;
    private final boolean closeButtonEnabled;

    /**
     * Set to true on load and false on failure or when the ad opens, so showRunnable does not show
     * an ad that was already opened.
     */
    public boolean loaded;
    /**
     * Fixed by the last reloadAd or reloadAndShowAd call and read in onAdLoaded.
     */
    public boolean showWhenReady;

    /**
     * Created lazily in onAdLoaded and bound to the looper of the thread that first delivers a
     * load with showWhenReady set. It stays null until then.
     */
    private Handler handler;

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            // Checks loaded again at run time, because a failure or an opened ad between posting
            // and running resets it.
            if (loaded) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAd();
                    }
                });
                if (handler != null) {
                    // Here this is the runnable itself, so any further queued copies are dropped
                    // and one load leads to one show.
                    handler.removeCallbacks(this);
                }
            }
        }
    };

    VideoAdImpl(Activity parentActivity, String adUnitId,
                boolean closeButtonEnabled, VideoAdCallback adCallback) {
        super(parentActivity, adUnitId, AdType.VIDEO, BannerSize.BANNER_SIZE_INTERSTITIAL, false,
                AdUnitStorage.getInstance(adUnitId, AdType.VIDEO));
        this.closeButtonEnabled = closeButtonEnabled;
        callback = adCallback;
    }

    @Override
    public void reloadAd() {
        showWhenReady = false;
        loadAd();
    }

    @Override
    public void reloadAndShowAd() {
        showWhenReady = true;
        loadAd();
    }

    @Override
    public void onActivityResumed() {
        // A CLICK state is reset to INITIAL first, so the base resume logic never sees CLICK.
        if(state == BannerState.CLICK){
            setState(BannerState.INITIAL);
        }
        super.onActivityResumed();
    }

    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        if (handler != null) {
            // Drops a pending showRunnable so nothing is shown while paused. Nothing here posts it
            // again on resume.
            handler.removeCallbacks(showRunnable);
        }
    }

    @Override
    public void setCallback(VideoAdCallback adCallback) {
        this.callback = adCallback;
    }

    @Override
    public boolean isCloseButtonEnabled() {
        return closeButtonEnabled;
    }

    @Override
    public void showAd() {
        // When not ready it only logs. When ready but with no displayed adapter, it does nothing
        // at all.
        if (isReady()) {
            if (displayedAdapter != null) {
                displayedAdapter.showAd();
            }
        } else {
            Logger.info("Can't show ad ID: " + adUnitId + ". Cause it's not ready. State is " + state);
        }
    }

    @Override
    protected VideoMediationAdapter createAdapter(MediationCommand cmd) throws InvalidConfigurationException {
        return createVideoAdapter(cmd);
    }

    @Override
    protected void onAdLoaded() {
        if (callback != null) {
            callback.onAdLoaded(this);
        }
        // loaded is set after the callback, so code in onAdLoaded that reads loaded still sees the
        // earlier value.
        loaded = true;
        if (showWhenReady) {
            if (handler == null) {
                handler = new Handler();
            }
            handler.post(showRunnable);
        }
    }


    @Override
    protected void onAdFailed(ResponseStatus responseStatus) {
        if (callback != null) {
            callback.onAdFailed(this, responseStatus);
        }
        loaded = false;
    }

    @Override
    protected void onAdOpened() {
        if (callback != null) {
            callback.onAdOpened(this);
        }
        loaded = false;
    }

    @Override
    protected void onAdClicked() {
        if (callback != null) {
            callback.onAdClicked(this);
        }
    }

    @Override
    protected void onAdClosed() {
        if (callback != null) {
            callback.onAdClosed(this);
        }
    }

    protected VideoMediationAdapter createVideoAdapter(MediationCommand cmd) throws InvalidConfigurationException {
        // The listener is bound to cmd so completions from a command that has since become stale
        // can be ignored. cmd.createAdapter decides which of the factory's build overloads runs.
        VideoAdapterListener listener = new VideoAdapterListener(cmd);
        return (VideoMediationAdapter) cmd.createAdapter(new VideoAdapterFactory(listener));
    }

    class VideoAdapterListener extends BaseBannerAd<VideoMediationAdapter>.AdapterListener implements VideoMediationListener {
        VideoAdapterListener(MediationCommand cmd) {
            super(cmd);
        }

        @Override
        public final void onVideoComplete() {
            // A completion from a stale command is dropped, so neither the callback nor the server
            // hears of it.
            if (!isStaleCommand(mediationCommand)) {
                reportCompletion(mediationCommand);
            }
        }

        final void reportCompletion(MediationCommand cmd) {
            Logger.info(String.format("Ad video from [%s] network is completed", cmd.getAdNetworkId()));
            Logger.debug("With token: " + cmd.getMediationToken());
            // The callback is posted to the main handler. The completion request below is issued
            // straight away with the network id and mediation token of the command that finished.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyCompleted();
                }
            });
            new BannerRequest()
                    .setAdUnitId(adUnitId)
                    .setDisableClientAdapters(false)
                    .setAdType(AdType.VIDEO)
                    .setAdNetworkId(cmd.getAdNetworkId())
                    .setMediationToken(cmd.getMediationToken())
                    .execute(context.getApplicationContext());
        }
    }

    /**
     * Reached only through the main handler post in reportCompletion.
     */
    private void notifyCompleted() {
        if (callback != null) {
            callback.onAdCompleted(this);
        }
    }

    class VideoAdapterFactory extends MediationAdapterFactory {
        private final Activity activity;
        private final VideoMediationListener listener;

        VideoAdapterFactory(VideoMediationListener listener) {
            this.listener = listener;
            // The cast throws ClassCastException if the ad's context is not an Activity.
            this.activity = (Activity) VideoAdImpl.this.context;
        }

        @Override
        public MediationAdapter build(ClientAdCommand command) throws InvalidConfigurationException {
            return buildNetworkAdapter(command);
        }

        @Override
        public MediationAdapter build(ShowAdCommand command) throws InvalidConfigurationException {
            return buildDirectAdapter(command);
        }

        @Override
        public MediationAdapter build(ServerAdCommand command) throws InvalidConfigurationException {
            return buildTokenAdapter(command);
        }

        /**
         * Builds request data from the stored user profile, interstitial size, last known location
         * and the command's network settings. The registry's config for that network id then
         * builds the adapter.
         */
        public VideoMediationAdapter buildNetworkAdapter(ClientAdCommand command) throws InvalidConfigurationException {
            String adNetworkId = command.getAdNetworkId();
            AdRequestData adRequestData = new AdRequestData.Builder()
                    .setUserProfile(UserDataStorage.getInstance().getUserData())
                    .setBannerSize(BannerSize.BANNER_SIZE_INTERSTITIAL)
                    .setLocation(DeviceInfo.getLastKnownLocation(activity.getApplicationContext()))
                    .setServerParameters(command.getAdNetworkSettings())
                    .build();

            MediationConfig config = MediationAdapterRegistry.getMediationConfig(adNetworkId);
            return config.buildVideoAdAdapter(activity, adRequestData, closeButtonEnabled, listener, MediationLogger.LOGGER);
        }

        public VideoMediationAdapter buildDirectAdapter(ShowAdCommand command) throws InvalidConfigurationException {
            // Plays the VAST carried by the command directly, with no further lookup.
            return new ServerVideoAdapter(activity, command.getVast(), closeButtonEnabled, listener);
        }

        public VideoMediationAdapter buildTokenAdapter(ServerAdCommand command) throws InvalidConfigurationException {
            String requestData = command.getRequestData();
            String mediationToken = command.getMediationToken();

            // Both values are required. A null or empty one fails with
            // InvalidConfigurationException before any request object is made.
            if (TextUtils.isEmpty(requestData) || TextUtils.isEmpty(mediationToken)) {
                throw new InvalidConfigurationException("Not all mandatory parameters are present");
            }
            // The request gets its own HttpClient and reaches the VideoAdapter wrapped in a
            // GetAdLoader.
            GetAdRequest getAdCall = new GetAdRequest(adUnitId, false, AdType.VIDEO,
                    BannerSize.BANNER_SIZE_INTERSTITIAL, mediationToken, requestData, adUnitStorage,
                    new HttpClient());
            return new VideoAdapter(activity, command, closeButtonEnabled, new GetAdLoader(activity, getAdCall), listener);
        }
    }
}
