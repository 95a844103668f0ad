/*
 * Implements the interstitial ad on top of the shared banner lifecycle in BaseBannerAd. The three
 * reload methods set show flags on an InterstitialDisplayController and then call loadAd. A server
 * response gives the controller its delay interval. Lifecycle callbacks go out to the client
 * callback and update the controller's ready flag. When the controller asks for a show, showAd is
 * posted to mainHandler. A nested factory builds one of three adapter kinds from a mediation
 * command. Every adapter gets the same listener, bound to that command.
 */
package com.privito.sdk.interstitial;

import android.app.Activity;
import android.text.TextUtils;

import com.privito.sdk.adapter.ClientInterstitialAdapter;
import com.privito.sdk.adapter.ServerInterstitialAdapter;
import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.BaseBannerAd;
import com.privito.sdk.banner.ClientAdCommand;
import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.device.DeviceInfo;
import com.privito.sdk.listeners.InterstitialAdCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterFactory;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.network.GetAdLoader;
import com.privito.sdk.network.GetAdRequest;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.MediationResponse;
import com.privito.sdk.user.UserDataStorage;

class InterstitialAdImpl extends BaseBannerAd<InterstitialMediationAdapter> implements InterstitialAd, InterstitialDisplayController.ShowCallback {

    private final InterstitialDisplayController showController;
    private InterstitialAdCallback callback;

    InterstitialAdImpl(Activity activity, String adUnitId, InterstitialDisplayController showController) {
        super(activity, adUnitId, AdType.INTERSTITIAL, BannerSize.BANNER_SIZE_INTERSTITIAL, false, AdUnitStorage.getInstance(adUnitId, AdType.INTERSTITIAL));
        // The controller keeps a single listener, and this call replaces any earlier one. Each
        // controller must therefore belong to one ad.
        this.showController = showController;
        this.showController.setListener(this);
    }

    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        // Removes a delayed show still queued on the controller's handler, so it cannot fire while
        // paused. A later load can queue a new one.
        this.showController.cancelPending();
    }

    @Override
    public void reloadAd() {
        // The reload variants differ only in two flags, which are set before loading so that
        // showIfReady in onAdLoaded sees them. Here false/false means load only; reloadAndShowAd
        // uses true/false to show right after loading; the delayed variant uses true/true to show
        // delaySeconds after loading.
        showController.setShowRequested(false);
        showController.setDelayed(false);
        super.loadAd();
    }

    @Override
    public void reloadAndShowAd() {
        showController.setShowRequested(true);
        showController.setDelayed(false);
        super.loadAd();
    }

    @Override
    public void reloadAndShowAdWithDelay() {
        showController.setShowRequested(true);
        showController.setDelayed(true);
        super.loadAd();
    }

    @Override
    public InterstitialAdCallback getCallback() {
        return callback;
    }

    @Override
    public void setCallback(InterstitialAdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void showAd() {
        // Showing is skipped with only a log line unless isReady holds. Even then, nothing happens
        // while displayedAdapter is null.
        if (isReady()) {
            if (displayedAdapter != null) {
                displayedAdapter.showAd();
            }
        } else {
            Logger.info("Can't show ad ID: " + adUnitId + ". Cause it's not ready. State is " + state);
        }
    }

    @Override
    protected void processResponse(MediationResponse mediationResponse) {
        // The controller clamps the interval to zero or more. It is stored before the base class
        // handles the response.
        showController.setDelaySeconds(mediationResponse.getDelayInterval());
        super.processResponse(mediationResponse);
    }

    protected InterstitialMediationAdapter buildInterstitialAdapter(MediationCommand command) throws InvalidConfigurationException {
        InterstitialAdapterListener listener = new InterstitialAdapterListener(command);
        // The factory's build overloads cover client, server and show commands, and each returns
        // an InterstitialMediationAdapter. This cast holds for any adapter they produce.
        return (InterstitialMediationAdapter) command.createAdapter(new InterstitialAdapterFactory(listener));
    }

    @Override
    protected void onAdLoaded() {
        // The client hears about the load first and may call showAd itself. The controller is then
        // marked ready and may request a show on its own.
        if (callback != null) {
            callback.onAdLoaded(this);
        }
        showController.setAdReady(true);
        showController.showIfReady();
    }

    @Override
    protected void onAdFailed(ResponseStatus responseStatus) {
        if (callback != null) {
            callback.onAdFailed(this, responseStatus);
        }
        // Clearing readiness makes a delayed show that is still pending do nothing when it fires.
        showController.setAdReady(false);
    }

    @Override
    protected void onAdOpened() {
        if (callback != null) {
            callback.onAdOpened(this);
        }
        // An opened ad is no longer ready, so a delayed show still queued will not display it
        // again.
        showController.setAdReady(false);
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

    @Override
    protected InterstitialMediationAdapter createAdapter(MediationCommand command) throws InvalidConfigurationException {
        return buildInterstitialAdapter(command);
    }

    @Override
    public void onShowRequested() {
        // showIfReady can run on whatever thread reported the load, so showAd is reposted to
        // mainHandler instead of called directly.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showAd();
            }
        });
    }

    class InterstitialAdapterFactory extends MediationAdapterFactory {

        private final InterstitialMediationListener listener;
        private final Activity activity;

        private InterstitialAdapterFactory(InterstitialMediationListener listener) {
            this.listener = listener;
            // The cast depends on the outer ad's context being an Activity. The constructor above
            // passes one to the base class.
            this.activity = (Activity) context;
        }

        @Override
        public MediationAdapter build(ClientAdCommand command) throws InvalidConfigurationException {
            return buildFromRegistry(command);
        }

        @Override
        public MediationAdapter build(ServerAdCommand command) throws InvalidConfigurationException {
            return buildRemote(command);
        }

        @Override
        public MediationAdapter build(ShowAdCommand command) throws InvalidConfigurationException {
            return buildCustom(command);
        }

        public InterstitialMediationAdapter buildFromRegistry(ClientAdCommand command) throws InvalidConfigurationException {
            // The request combines the stored user profile, the interstitial size, the device's
            // last known location and the network settings sent by the server.
            final AdRequestData requestData = new AdRequestData.Builder()
                    .setUserProfile(UserDataStorage.getInstance().getUserData())
                    .setBannerSize(BannerSize.BANNER_SIZE_INTERSTITIAL)
                    .setLocation(DeviceInfo.getLastKnownLocation(activity.getApplicationContext()))
                    .setServerParameters(command.getAdNetworkSettings())
                    .build();

            // The adapter comes from the mediation config registered for the command's network ID.
            MediationConfig config = MediationAdapterRegistry.getMediationConfig(command.getAdNetworkId());
            return config.buildInterstitialAdAdapter(activity, requestData, listener, MediationLogger.LOGGER);
        }

        public InterstitialMediationAdapter buildCustom(ShowAdCommand command) throws InvalidConfigurationException {
            // Builds a client-side adapter from the HTML and callbacks carried by the command.
            return new ClientInterstitialAdapter(activity, command.getHtml(), command.getCallbacks(), listener);
        }

        public InterstitialMediationAdapter buildRemote(ServerAdCommand command) throws InvalidConfigurationException {
            final String requestData = command.getRequestData();
            final String token = command.getMediationToken();
            // A null or empty request payload or mediation token stops here with an exception,
            // before any network request is built.
            if (TextUtils.isEmpty(requestData) || TextUtils.isEmpty(token)) {
                throw new InvalidConfigurationException("Not all mandatory parameters are present");
            }
            // Creates a fresh request for this ad unit using the server's token and payload. Its
            // results go through the same adUnitStorage as the outer ad.
            final GetAdRequest caller = new GetAdRequest(
                    adUnitId,
                    false,
                    AdType.INTERSTITIAL,
                    BannerSize.BANNER_SIZE_INTERSTITIAL,
                    token,
                    requestData,
                    adUnitStorage,
                    new HttpClient()
            );
            return new ServerInterstitialAdapter(activity, command, new GetAdLoader(activity, caller), listener);
        }
    }

    /**
     * Inherits all callback handling from the base AdapterListener. It only adds the interstitial
     * listener type that the adapter builders require.
     */
    class InterstitialAdapterListener extends BaseBannerAd<InterstitialMediationAdapter>.AdapterListener implements InterstitialMediationListener {

        private InterstitialAdapterListener(MediationCommand mediationCommand) {
            super(mediationCommand);
        }
    }
}
