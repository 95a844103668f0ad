/*
 * Runs a banner's load cycle. loadAd checks the state and request throttling, a Loader fetches a
 * MediationResponse, and its commands are walked through a MediationChain that builds one adapter
 * at a time through the subclass's createAdapter. Each adapter reports through an AdapterListener
 * bound to a single command, and callbacks for any command other than the chain's current one are
 * ignored. A success moves the loading adapter into displayedAdapter, while a failure either
 * advances the chain or ends in onAdFailed. Impressions and clicks send report requests and start
 * throttling timeouts in AdUnitStorage. The outer class and its listeners share the state, the
 * chain, both adapters and the timeout timer.
 */
package com.privito.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.CallbackService;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.insights.Insights;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.mediation.Latent;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationListener;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.network.CallbackReportRequest;
import com.privito.sdk.network.DoNotDisturbException;
import com.privito.sdk.network.ExternalReportRequest;
import com.privito.sdk.network.ImpressionReportRequest;
import com.privito.sdk.network.InterstitialRequest;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.MediationLoader;
import com.privito.sdk.network.MediationRequest;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.MediationResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Shared load and mediation logic for banners. Must be driven from the main thread. Response
 * commands are tried in order until one adapter loads or the last one fails.
 */
public abstract class BaseBannerAd<Adapter extends MediationAdapter> implements DelayedTask.TimeoutListener, Loader.Callback {

    /**
     * Static, so it is shared by all banners. Listener callbacks reach the subclass through posts
     * to this handler, so they run on the main thread after the current adapter callback returns.
     */
    protected static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A random value per instance, logged at creation so banners can be told apart.
     */
    public final String requestId = UUID.randomUUID().toString();

    /**
     * Holds the adapter whose ad loaded last. trackLoaded invalidates the previous one before
     * replacing it.
     */
    public Adapter displayedAdapter;
    /**
     * Holds the adapter for the chain's current command while it loads. It is set to null once
     * that adapter succeeds.
     */
    protected Adapter loadingAdapter;
    /**
     * The uptimeMillis of the last successful load, or null when there is none. loadAd checks it
     * against the unit's TTL to decide whether a LOADED ad must be fetched again.
     */
    Long loadedAt;

    protected final Context context;
    protected final BannerSize bannerSize;
    protected final AdType adType;
    protected final boolean disableClientAdapters;
    protected final String adUnitId;
    /**
     * Holds the per-unit request throttling and TTL checks. Impressions and clicks start its
     * request timeout, which gates the next loadAd.
     */
    protected final AdUnitStorage adUnitStorage;

    /**
     * Built once here and handed to the Loader on every startLoading, so every load reuses the
     * same MediationRequest.
     */
    private final Loader.Loadable loadable;
    /**
     * Limits how long one adapter may take. It is armed in trackLoadStart with the command's
     * timeout and cancelled on success, on failure and in destroy; otherwise it fires onTimeout.
     */
    private final DelayedTask timeoutTimer;
    /**
     * The position in the current response's command list. Listeners compare their own command
     * with its current one to drop callbacks from abandoned adapters.
     */
    private MediationChain mediationChain;
    /**
     * Created lazily by getLoader. destroy and releaseLoader release it and set it to null.
     */
    private Loader loader;

    @Nullable
    public BannerState state;    // is null if services fail


    protected BaseBannerAd(@NonNull Context context,
                           @NonNull String adUnitId,
                           @NonNull AdType adType,
                           @Nullable BannerSize bannerSize,
                           boolean disableClientAdapters,
                           @NonNull AdUnitStorage adUnitStorage) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adType = adType;
        this.bannerSize = bannerSize;
        this.disableClientAdapters = disableClientAdapters;
        this.adUnitStorage = adUnitStorage;

        // The request, loader and timer are built before the service check because these fields
        // are final and must be assigned before the early return below.
        MediationRequest request = new MediationRequest(adUnitId, disableClientAdapters, adType, bannerSize, adUnitStorage, new HttpClient());
        loadable = new MediationLoader(context, request);
        timeoutTimer = new DelayedTask(mainHandler, BaseBannerAd.this);

        Insights.scheduleRefresh(context);
        // If the callback service check fails, the constructor returns with state left null.
        // isReady then stays false and loadAd does nothing for this banner.
        try {
            CallbackService.checkIfServiceAvailable(context);
        } catch (InvalidConfigurationException e) {
            Logger.error(e.getMessage());
            return;
        }
        state = BannerState.INITIAL;

        Logger.info("Created " + adType + " banner: \nwith id: " + this.requestId
                + "\nwith adUnit id: " + adUnitId
                + "\nwith size: " + bannerSize);
    }

    public void onActivityResumed() {
        // Both the displayed adapter and the still-loading adapter get the event, and either may
        // be null.
        if (displayedAdapter != null) {
            displayedAdapter.onActivityResumed();
        }

        if (loadingAdapter != null) {
            loadingAdapter.onActivityResumed();
        }
    }

    public void onActivityPaused() {
        if (displayedAdapter != null) {
            displayedAdapter.onActivityPaused();
        }

        if (loadingAdapter != null) {
            loadingAdapter.onActivityPaused();
        }
    }


    public void onActivityDestroyed() {
        destroy();
    }

    /**
     * Tears down both adapters, releases the loader and cancels the adapter timeout so that
     * onTimeout does not fire afterwards. It does not reset state or clear the adapter fields.
     */
    protected void destroy() {
        if (displayedAdapter != null) {
            displayedAdapter.onActivityDestroyed();
        }

        if (loadingAdapter != null) {
            loadingAdapter.onActivityDestroyed();
        }

        if (loader != null) {
            loader.release();
            loader = null;
        }

        timeoutTimer.cancel();
        Logger.info("Destroy ad ID: " + adUnitId);
    }

    @NonNull
    public String getAdUnitId() {
        return adUnitId;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    public boolean isReady() {
        return state != null && state.isReady();
    }

    /* Load logic */

    public void loadAd() {
        // Enforced at runtime because state, the adapters and the chain are used without locks,
        // and listener work is posted to the main handler.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("This method must be called from the UI thread");
        }

        // A null state means the service check failed, and the call is ignored silently.
        if (state != null) {
            Logger.info("Loading ad ID: " + adUnitId);
            Logger.info(String.format("Ad state is [%s]", state));
            switch (state) {
                // From INITIAL, IMPRESSION or CLICK a new request starts only after the timeout
                // set by the last impression or click has elapsed. Until then the caller gets
                // onAdFailed(ERROR) at once.
                case INITIAL:
                case IMPRESSION:
                case CLICK:
                    if (!adUnitStorage.isRequestTimeoutElapsed()) {
                        long seconds = adUnitStorage.getRequestTimeoutRemainingSeconds();
                        Logger.info(String.format("Too many requests. Next loading after %s seconds", seconds));
                        failLoad(ResponseStatus.ERROR);
                        break;
                    }
                    startLoading();
                    break;

                // A LOADED ad within its TTL is reused, and onAdLoaded is reported again without
                // any request. A missing load time or an expired TTL starts a fresh load.
                case LOADED:
                    if (loadedAt == null || adUnitStorage.isTtlExpired(loadedAt)) {
                        startLoading();
                        break;
                    }
                    Logger.info("Ad has been loaded already");
                    onAdLoaded();
                    break;
                // Only LOADING reaches this branch, so a second loadAd during a load is just
                // logged.
                default:
                    Logger.info(String.format("Ad state is in [%s] state, can't load", state));
            }
        }
    }

    /**
     * Releases the loader like destroy does, but leaves the adapters and the timer alone.
     * getLoader creates a new loader on the next load.
     */
    protected void releaseLoader() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
    }
    protected void setState(BannerState state) {
        this.state = state;
        Logger.debug("Banner in " + state.name() + " state");
    }

    /* loading */

    public void startLoading() {
        // Clearing loadedAt means the earlier ad no longer passes loadAd's TTL check once a reload
        // has begun.
        loadedAt = null;
        setState(BannerState.LOADING);
        getLoader().startLoading(loadable, this);
    }

    /**
     * Sits between a successful fetch and processResponse. RefreshableBannerAd overrides
     * processResponse to pick up the refresh interval.
     */
    protected void handleResponse(MediationResponse response) {
        processResponse(response);
    }

    protected void processResponse(MediationResponse response) {
        try {
            // Each response starts a new chain at index 0. An empty command list, or a null first
            // command, throws InvalidConfigurationException and fails the load with ERROR.
            mediationChain = new MediationChain(response.getMediationCommands(), 0);
            loadingAdapter = createAdapter(mediationChain.getCommand());
            loadingAdapter.loadAd();
        } catch (InvalidConfigurationException e) {
            Logger.error("Exception in mediation response", e);
            failLoad(ResponseStatus.ERROR);
        }
    }

    /**
     * Moves LOADING back to INITIAL so a later loadAd is accepted, and leaves LOADED, IMPRESSION
     * and CLICK unchanged. The failure is reported to the subclass in every case.
     */
    protected void failLoad(ResponseStatus status) {
        if (state == BannerState.LOADING) {
            setState(BannerState.INITIAL);
        }
        onAdFailed(status);
    }

    /* States */

    protected abstract void onAdLoaded();

    /**
     * Can receive null when the last adapter ends the chain with a status other than OK, EMPTY or
     * ERROR.
     */
    protected abstract void onAdFailed(ResponseStatus status);

    protected abstract void onAdOpened();

    protected abstract void onAdClicked();

    protected abstract void onAdClosed();

    /* Loader.Callback methods */

    @Override
    public void onLoadCompleted(Loader.Loadable loadable) {
        // The cast relies on the Loader returning the MediationLoader passed to startLoading.
        MediationLoader mediationLoader = (MediationLoader) loadable;
        MediationResponse response = mediationLoader.getResponse();
        // A null response, or any status other than OK, is reported as EMPTY rather than ERROR.
        if (response != null && response.getStatus() == ResponseStatus.OK) {
            handleResponse(response);
        } else {
            failLoad(ResponseStatus.EMPTY);
        }
    }

    @Override
    public void onLoadCanceled(Loader.Loadable loadable) {
        failLoad(ResponseStatus.EMPTY);
    }

    @Override
    public void onLoadError(Loader.Loadable loadable, IOException e) {
        // A DoNotDisturbException is logged by its message only, without a stack trace. Every
        // IOException ends as an ERROR failure.
        if (e instanceof DoNotDisturbException) {
            Logger.error(e.getMessage());
        } else {
            Logger.error(e.getMessage(), e);
        }

        failLoad(ResponseStatus.ERROR);
    }

    /* Timeout methods */

    @Override
    public void onTimeout() {
        // Only interrupts the loading adapter. The chain moves on only when that adapter then
        // reports a failure through its listener.
        if (loadingAdapter != null) {
            loadingAdapter.interruptLoadAd();
        }
    }


    /* Child classes */

    public abstract class AdapterListener implements MediationListener {

        /**
         * Per-listener flags that limit each ad to one impression report and one click report.
         * trackLoaded resets them.
         */
        boolean impressionReported;
        boolean clickReported;

        /**
         * Measures client-side load time from start to success or failure. The result goes into
         * the external report for client-ad commands.
         */
        private final Latency.Builder latencyBuilder = new Latency.Builder();

        /**
         * The command this listener was built for. It is compared with the chain's current command
         * to drop stale callbacks.
         */
        protected final MediationCommand mediationCommand;

        protected AdapterListener(MediationCommand command) {
            this.mediationCommand = command;
        }


        /* MediationListener callbacks */


        @Override
        public final void onStartLoad() {
            // Each public callback first drops calls from an adapter whose command is no longer
            // the chain's current one.
            if (isStaleCommand(mediationCommand)) return;
            trackLoadStart(mediationCommand);
        }

        void trackLoadStart(@NonNull MediationCommand command) {
            Logger.info(String.format("Ad from [%s] network is start load", command.getAdNetworkId()));
            Logger.debug("With token: " + command.getMediationToken());

            latencyBuilder.startClientMeasure();
            // Starts the shared timeout with this command's own limit. Success, failure and
            // destroy cancel it.
            timeoutTimer.schedule(command.getAdapterTimeoutMillis());
        }

        @Override
        public final void onFailedToLoad(final AdapterStatus status) {
            if (isStaleCommand(mediationCommand)) return;
            trackLoadFailure(mediationCommand, status);
        }

        protected void trackLoadFailure(@NonNull final MediationCommand command, @NonNull final AdapterStatus status) {
            Logger.info(String.format("Ad from [%s] network is failed to load", command.getAdNetworkId()));
            Logger.debug("With status: " + status + ", with token: " + command.getMediationToken());

            latencyBuilder.stopClientMeasure();
            timeoutTimer.cancel();

            // Only LOADING is reset, which happens on the first command that fails. Later
            // fallbacks find INITIAL and leave it as is.
            if (state == BannerState.LOADING) {
                setState(BannerState.INITIAL);
            }

            // Only client-ad commands send an external report, which carries the measured latency
            // and the adapter's status.
            if (command.getType() == CommandType.GET_CLIENT_AD) {
                new ExternalReportRequest()
                        .setAdUnitId(adUnitId)
                        .setDisableClientAdapters(disableClientAdapters)
                        .setAdType(adType)
                        .setAdNetworkId(command.getAdNetworkId())
                        .setMediationToken(command.getMediationToken())
                        .setLatency(latencyBuilder.build())
                        .setAdapterStatus(status)
                        .execute(context.getApplicationContext());
            }
            // The failed adapter is invalidated, but the field still points at it until the posted
            // runnable replaces it.
            if (loadingAdapter != null) {
                loadingAdapter.invalidateAd();
            }
            // While commands remain, the next adapter is built and loaded in a posted runnable, so
            // it starts after this callback returns. A bad next command ends the chain with
            // onAdFailed(ERROR), called directly rather than through failLoad.
            if (mediationChain != null && mediationChain.hasNext()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mediationChain = mediationChain.next();
                            loadingAdapter = createAdapter(mediationChain.getCommand());
                            loadingAdapter.loadAd();
                        } catch (InvalidConfigurationException e) {
                            Logger.error("Exception in mediation response", e);
                            onAdFailed(ResponseStatus.ERROR);
                        }
                    }
                });
            } else {
                // Maps the last adapter's status to the status passed to onAdFailed. For example,
                // a final adapter reporting EMPTY produces onAdFailed(EMPTY), and any status
                // outside the three cases produces null.
                final ResponseStatus responseStatus;
                switch (status) {
                    case OK:
                        responseStatus = ResponseStatus.OK;
                        break;
                    case EMPTY:
                        responseStatus = ResponseStatus.EMPTY;
                        break;
                    case ERROR:
                        responseStatus = ResponseStatus.ERROR;
                        break;
                    default:
                        responseStatus = null;
                        break;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAdFailed(responseStatus);
                    }
                });
            }
        }

        @Override
        public final void onBannerLoaded() {
            if (isStaleCommand(mediationCommand)) return;
            trackLoaded(mediationCommand);
        }

        protected void trackLoaded(@NonNull final MediationCommand command) {
            Logger.info(String.format("Ad from [%s] network is loaded", command.getAdNetworkId()));
            Logger.debug("With token: " + command.getMediationToken());

            // The previous displayed adapter is invalidated before the new one takes its place.
            // The timeout is cancelled so it cannot interrupt an adapter that has already loaded.
            latencyBuilder.stopClientMeasure();
            if (displayedAdapter != null) {
                displayedAdapter.invalidateAd();
                displayedAdapter = null;
            }
            displayedAdapter = loadingAdapter;
            loadingAdapter = null;
            timeoutTimer.cancel();

            impressionReported = false;
            clickReported = false;
            setState(BannerState.LOADED);
            // Uses uptime rather than wall-clock time, so the TTL check in loadAd is not affected
            // by clock changes.
            loadedAt = SystemClock.uptimeMillis();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAdLoaded();
                }
            });

            if (command.getType() == CommandType.GET_CLIENT_AD) {
                new ExternalReportRequest()
                        .setAdUnitId(adUnitId)
                        .setDisableClientAdapters(disableClientAdapters)
                        .setAdType(adType)
                        .setAdNetworkId(command.getAdNetworkId())
                        .setMediationToken(command.getMediationToken())
                        .setLatency(latencyBuilder.build())
                        .setAdapterStatus(AdapterStatus.OK)
                        .execute(context.getApplicationContext());
            }
        }

        @Override
        public final void onBannerShow() {
            // Delegates with an empty URL list, so no callback requests are sent.
            onBannerShow(Collections.<String>emptyList());
        }

        @Override
        public final void onBannerShow(final List<String> urls) {
            if (isStaleCommand(mediationCommand)) return;
            trackImpression(mediationCommand, urls);
        }

        protected void trackImpression(@NonNull final MediationCommand command, @NonNull final List<String> urls) {
            // Guarded so that a network signalling show more than once still produces one report,
            // one state change and one onAdOpened.
            if (impressionReported) return;
            impressionReported = true;

            Logger.info(String.format("Ad from [%s] network is shown", command.getAdNetworkId()));
            Logger.debug("With token: " + command.getMediationToken());
            // Starts the throttling window that makes loadAd refuse new requests from IMPRESSION
            // until it elapses.
            adUnitStorage.startRequestTimeoutByImpression();
            setState(BannerState.IMPRESSION);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAdOpened();
                }
            });

            // Its latency comes from the displayed adapter when that adapter implements Latent,
            // and is null otherwise.
            new ImpressionReportRequest()
                    .setAdUnitId(adUnitId)
                    .setDisableClientAdapters(disableClientAdapters)
                    .setAdType(adType)
                    .setAdNetworkId(command.getAdNetworkId())
                    .setMediationToken(command.getMediationToken())
                    .setLatency(createLatency())
                    .execute(context.getApplicationContext());

            // Each URL gets its own CallbackReportRequest.
            for (String url : urls) {
                new CallbackReportRequest()
                        .setUrl(url)
                        .execute(context.getApplicationContext());
            }
        }

        @Override
        public final void onBannerClicked() {
            if (isStaleCommand(mediationCommand)) return;
            trackClick(mediationCommand, Collections.<String>emptyList(), Collections.<String>emptyList());
        }

        @Override
        public final void onBannerClicked(List<String> navigateUrls, List<String> resolveUrls) {
            if (isStaleCommand(mediationCommand)) return;
            trackClick(mediationCommand, navigateUrls, resolveUrls);
        }

        final void trackClick(
                @NonNull final MediationCommand command,
                @NonNull List<String> navigateUrls,
                @NonNull final List<String> resolveUrls) {
            if (clickReported) return;
            clickReported = true;

            // A click with no prior impression reports the impression first, using the resolve
            // URLs as its callback URLs. IMPRESSION is therefore set just before CLICK.
            if (!impressionReported) {
                trackImpression(command, resolveUrls);
            }

            Logger.info(String.format("Ad from [%s] network is clicked", command.getAdNetworkId()));
            Logger.debug("With token: " + command.getMediationToken());

            // Starts the click throttling window that loadAd checks when the state is CLICK.
            adUnitStorage.startRequestTimeoutByClick();
            setState(BannerState.CLICK);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAdClicked();
                }
            });

            // Reports the click to the backend with the same unit and command identifiers as the
            // impression.
            new InterstitialRequest()
                    .setAdUnitId(adUnitId)
                    .setDisableClientAdapters(disableClientAdapters)
                    .setAdType(adType)
                    .setAdNetworkId(command.getAdNetworkId())
                    .setMediationToken(command.getMediationToken())
                    .execute(context.getApplicationContext());

            for (String url : navigateUrls) {
                new CallbackReportRequest()
                        .setUrl(url)
                        .execute(context.getApplicationContext());
            }
        }

        @Override
        public final void onBannerClose() {
            if (isStaleCommand(mediationCommand)) return;
            trackClose(mediationCommand);
        }

        final void trackClose(@NonNull final MediationCommand command) {
            Logger.info(String.format("Ad from [%s] network is closed", command.getAdNetworkId()));
            Logger.debug("With token: " + command.getMediationToken());

            // Closing returns the banner to INITIAL, where the next loadAd is gated by the request
            // timeout.
            setState(BannerState.INITIAL);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAdClosed();
                }
            });
        }

        /* MediationListener helpers */

        protected boolean isStaleCommand(MediationCommand command) {
            // A command is stale when there is no chain yet or when the chain's current command
            // differs. The check relies on MediationCommand.equals.
            return mediationChain == null || !command.equals(mediationChain.getCommand());
        }

        /* Latency */
        private Latency createLatency() {
            // The latency sent with the impression, or null when the displayed adapter does not
            // implement Latent.
            if (displayedAdapter instanceof Latent) {
                return ((Latent) displayedAdapter).getLatency();
            }
            return null;
        }
    }

    /* MediationAdapter management */

    protected Loader getLoader() {
        // Created on first use and after any release, so each new load gets a loader.
        if (loader == null) {
            loader = new Loader("Privito_Loader_Ad");
        }
        return loader;
    }

    @Nullable
    protected abstract Adapter createAdapter(MediationCommand command) throws InvalidConfigurationException;

    /* Nested classes */

    static final class MediationChain {

        /**
         * An immutable cursor over the response's commands. next builds a new chain instead of
         * moving this one.
         */
        private final List<MediationCommand> commands;
        private final MediationCommand current;
        private final int index;

        private MediationChain(@NonNull List<MediationCommand> commands, int index) throws InvalidConfigurationException {
            // Validating in the constructor means every chain holds a non-null current command.
            // Index 0 on an empty list throws here.
            if (index >= commands.size()) {
                throw new InvalidConfigurationException("Command index [" + index + "] out of bounds, total [" + commands.size() + "]");
            }
            MediationCommand command = commands.get(index);
            if (command == null) {
                throw new InvalidConfigurationException("Empty command at [" + index + "], total [" + commands.size() + "]");
            }
            this.commands = commands;
            this.current = command;
            this.index = index;
        }

        private MediationCommand getCommand() {
            return current;
        }

        private MediationChain next() throws InvalidConfigurationException {
            // Throws if index+1 is out of range or its entry is null. The failure path calls
            // hasNext before calling this.
            return new MediationChain(commands, index + 1);
        }

        private boolean hasNext() {
            // For example, with 3 commands at index 2, 3 < 3 is false, so the failure path ends
            // the chain instead of calling next.
            return index + 1 < commands.size();
        }
    }

}
