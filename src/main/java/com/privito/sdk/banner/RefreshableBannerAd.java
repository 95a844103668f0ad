/*
 * Shows mediated banner ads in a container view and reloads them on a timer. It adds three things
 * to BaseBannerAd: adapter construction for client, server and show commands, a refresh interval
 * taken from each mediation response, and visibility tracking so that an impression is registered
 * only once the container is visible. The AutoRefresher reloads through onRefresh and is paused,
 * resumed or restarted by the activity lifecycle, visibility events and load outcomes. Results are
 * relayed to an optional BannerAdCallback after the base class has updated state.
 */
package com.privito.sdk.banner;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.privito.sdk.adapter.ClientBannerAdapter;
import com.privito.sdk.adapter.ServerBannerAdapter;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.device.DeviceInfo;
import com.privito.sdk.listeners.BannerAdCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.HierarchyVisibilityChecker;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterFactory;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.mediation.ViewVisibilityTracker;
import com.privito.sdk.mediation.VisibilityOptions;
import com.privito.sdk.network.GetAdLoader;
import com.privito.sdk.network.GetAdRequest;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.MediationResponse;
import com.privito.sdk.user.UserDataStorage;

class RefreshableBannerAd extends BaseBannerAd implements BannerAd, AutoRefresher.RefreshListener, ViewVisibilityTracker.Listener {

    /**
     * Static and shared by all instances. The same options object drives both the immediate
     * visibility check and the tracker.
     */
    private static final HierarchyVisibilityChecker visibilityChecker = new HierarchyVisibilityChecker();
    private static final VisibilityOptions visibilityOptions = new VisibilityOptions(1);

    private final ViewGroup containerView;
    private final AutoRefresher refreshController;
    @Nullable
    private BannerAdCallback callback;
    /**
     * Created in onAdLoaded when the container is not yet visible. Each subclass callback destroys
     * it first, and onActivityDestroyed destroys it too.
     */
    @Nullable
    ViewVisibilityTracker visibilityTracker;

    @Override
    protected MediationAdapter createAdapter(MediationCommand command) throws InvalidConfigurationException {
        return buildAdapter(command);
    }

    RefreshableBannerAd(@NonNull Activity context,
                        @NonNull ViewGroup containerView,
                        @NonNull String adUnitId,
                        @Nullable BannerSize bannerSize,
                        @NonNull AutoRefresher refreshController,
                        @NonNull AdUnitStorage adUnitStorage) {
        // This banner type always uses AdType.BANNER and never disables client adapters.
        super(context, adUnitId, AdType.BANNER, bannerSize, false, adUnitStorage);

        this.containerView = containerView;
        this.refreshController = refreshController;

        // Registers this banner as the refresher's listener, so a refresh calls onRefresh and then
        // reloadAd.
        refreshController.setListener(this);
    }

    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        // Coming back after a click sets the refresh interval to 0 and reloads at once. The reload
        // still goes through loadAd's click throttling, so it may end in onAdFailed, which
        // restarts the refresher.
        if (state == BannerState.CLICK) {
            refreshController.setRefreshIntervalMillis(0);
            reloadAd();
        }
        refreshController.resume();
        if (visibilityTracker != null) {
            visibilityTracker.resume();
        }
    }

    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        // Pausing stops both the refresher and visibility tracking, and onActivityResumed resumes
        // both.
        refreshController.pause();
        if (visibilityTracker != null) {
            visibilityTracker.stop();
        }
    }

    @Override
    public void onActivityDestroyed() {
        // The base destroy tears down the adapters and the loader first. The tracker is then
        // destroyed and dropped, whereas a pause only stops it.
        super.onActivityDestroyed();
        refreshController.pause();
        clearVisibilityTracker();
    }


    @Override
    public boolean isAutoRefreshEnabled() {
        return refreshController.isEnabled();
    }

    @Override
    public void setAutoRefreshEnabled(boolean enable) {
        refreshController.setEnabled(enable);
        Logger.debug("Auto refresh for banner set to " + enable);
    }

    @Override
    @Nullable
    public BannerAdCallback getCallback() {
        return callback;
    }

    @Override
    public void setCallback(@Nullable final BannerAdCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewGroup getContainerView() {
        return containerView;
    }

    @Nullable
    @Override
    public BannerSize getBannerSize() {
        return bannerSize;
    }

    @Override
    protected void processResponse(MediationResponse response) {
        // The response's interval is in seconds. For example, 30 becomes 30000 ms. It is set
        // before the chain starts, so later refreshes use this response's value.
        refreshController.setRefreshIntervalMillis(response.getRefreshInterval() * 1000);
        super.processResponse(response);
    }

    @Nullable
    protected BannerMediationAdapter buildAdapter(@NonNull MediationCommand command) throws InvalidConfigurationException {
        // Each adapter gets a listener bound to its own command, which is how stale callbacks are
        // recognised in the base class.
        CommandBannerListener listener = new CommandBannerListener(command);
        // The command receives the factory, whose build overloads cover client, server and show
        // commands. The result is cast to BannerMediationAdapter.
        return (BannerMediationAdapter) command.createAdapter(new BannerAdapterFactory(listener));
    }

    @Override
    protected void onAdLoaded() {
        clearVisibilityTracker();
        // If the container is already visible, the impression is registered right away; otherwise
        // a tracker waits for visibility. When no tracker can be created for the view, the load is
        // reported as failed and the callback's onAdLoaded is skipped.
        if (visibilityChecker.isVisible(containerView, visibilityOptions)) {
            registerImpressionIfReady();
        } else {
            visibilityTracker = ViewVisibilityTracker.from(containerView, visibilityOptions, visibilityChecker);
            if (visibilityTracker != null) {
                visibilityTracker.setListener(this);
            } else {
                onAdFailed(ResponseStatus.ERROR);
                return;
            }
        }

        if (callback != null) {
            callback.onAdLoaded(this);
        }
    }

    @Override
    protected void onAdFailed(ResponseStatus status) {
        clearVisibilityTracker();
        // A failure restarts the refresher, the same call made when an impression is registered.
        refreshController.start();
        if (callback != null) {
            callback.onAdFailed(this, status);
        }
    }

    @Override
    protected void onAdOpened() {
        clearVisibilityTracker();
        refreshController.updateRunState();
        if (callback != null) {
            callback.onAdOpened(this);
        }
    }

    @Override
    protected void onAdClicked() {
        clearVisibilityTracker();
        if (callback != null) {
            callback.onAdClicked(this);
        }
    }

    @Override
    protected void onAdClosed() {
        clearVisibilityTracker();
        if (callback != null) {
            callback.onAdClosed(this);
        }
    }

    /* AutoRefresher.RefreshListener */

    @Override
    public void onRefresh() {
        reloadAd();
    }

    /* ViewVisibilityTracker.Listener */

    @Override
    public void onViewVisible(@NonNull View view) {
        registerImpressionIfReady();
    }

    @Override
    public void onViewInvisible(@NonNull View view) {
        // An invisible container pauses refreshing. When it becomes visible,
        // registerImpressionIfReady starts the refresher again.
        refreshController.pause();
    }

    /* internal */

    void registerImpressionIfReady() {
        // The refresher starts even when the ad is not ready. registerImpression is called only
        // when state is LOADED, IMPRESSION or CLICK and an adapter is displayed.
        refreshController.start();
        if (isReady() && displayedAdapter != null) {
            ((BannerMediationAdapter) displayedAdapter).registerImpression();
        } else {
            Logger.info("Can't show ad ID: " + adUnitId + ". Cause it's not ready. State is " + state);
        }
    }

    /* private methods */

    private void clearVisibilityTracker() {
        if (visibilityTracker != null) {
            visibilityTracker.destroy();
            visibilityTracker = null;
        }
    }

    @Override
    public void reloadAd() {
        // Goes through loadAd, so the same state and throttling rules apply, and an ad still
        // within its TTL is re-reported instead of fetched.
        loadAd();
    }


    /* Mediation callbacks */

    final class CommandBannerListener extends AdapterListener implements BannerMediationListener {

        /**
         * Adds only the banner listener type. All tracking comes from AdapterListener.
         */
        private CommandBannerListener(MediationCommand command) {
            super(command);
        }
    }

    /* MediationAdapterFactory callbacks */

    class BannerAdapterFactory extends MediationAdapterFactory {
        private final Activity activity;
        private final BannerMediationListener listener;

        private BannerAdapterFactory(BannerMediationListener listener) {
            this.listener = listener;
            // This cast holds because the outer constructor accepts only an Activity as its
            // context.
            activity = (Activity) context;
        }

        @Override
        public MediationAdapter build(ClientAdCommand command) throws InvalidConfigurationException {
            return buildNetworkAdapter(command);
        }

        @Override
        public MediationAdapter build(ServerAdCommand command) throws InvalidConfigurationException {
            return buildServerAdapter(command);
        }

        @Override
        public MediationAdapter build(ShowAdCommand command) throws InvalidConfigurationException {
            return buildClientAdapter(command);
        }

        /**
         * Network adapters receive the user profile, banner size, last known location and the
         * server's network settings. They are built by the config registered for the network id.
         */
        public BannerMediationAdapter buildNetworkAdapter(ClientAdCommand command) throws InvalidConfigurationException {
            String adNetworkId = command.getAdNetworkId();

            AdRequestData data = new AdRequestData.Builder()
                    .setUserProfile(UserDataStorage.getInstance().getUserData())
                    .setBannerSize(bannerSize)
                    .setLocation(DeviceInfo.getLastKnownLocation(context.getApplicationContext()))
                    .setServerParameters(command.getAdNetworkSettings())
                    .build();

            MediationConfig mediationConfig = MediationAdapterRegistry.getMediationConfig(adNetworkId);
            return mediationConfig.buildBannerAdAdapter(activity, containerView, data, listener, MediationLogger.LOGGER);
        }

        public BannerMediationAdapter buildClientAdapter(ShowAdCommand command) throws InvalidConfigurationException {
            return new ClientBannerAdapter(activity, containerView, bannerSize, command.getHtml(), command.getCallbacks(), listener);
        }

        public BannerMediationAdapter buildServerAdapter(ServerAdCommand command) throws InvalidConfigurationException {
            String requestData = command.getRequestData();
            String mediationToken = command.getMediationToken();
            // A server command must carry both request data and a mediation token. Otherwise
            // building throws, which either fails the load or ends the chain with ERROR.
            if (TextUtils.isEmpty(requestData) || TextUtils.isEmpty(mediationToken)) {
                throw new InvalidConfigurationException("Not all mandatory parameters are present");
            }

            // The ad itself is fetched later by a GetAdLoader wrapping this request, with client
            // adapters left enabled.
            GetAdRequest getAdCall = new GetAdRequest(adUnitId, false, AdType.BANNER, bannerSize, mediationToken, requestData, adUnitStorage, new HttpClient());
            return new ServerBannerAdapter(activity, containerView, bannerSize, command, new GetAdLoader(activity, getAdCall), listener);
        }
    }
}
