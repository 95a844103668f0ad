/*
 * Drives one native ad unit through the shared banner load-and-show lifecycle. When built with
 * dynamicTemplate set, it also fetches a layout template that must be present before the load is
 * reported. startLoading asks the base class to load and, if the stored template is missing or not
 * usable, runs a DynamicLayoutLoader on a lazily created Loader; templateCallback either stores
 * the result and re-enters onAdLoaded, or fails the load. Mediation commands become adapters
 * through AdapterFactory, each wired to its own MediationListener. Rendering needs
 * onActivityResumed first and a ready, displayed adapter, and events go to the optional
 * NativeAdCallback.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.util.Printer;

import com.privito.sdk.adapter.NativeAdapter;
import com.privito.sdk.adapter.ServerNativeAdapter;
import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.BaseBannerAd;
import com.privito.sdk.banner.ClientAdCommand;
import com.privito.sdk.banner.LayoutTemplate;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.banner.ServerAdCommand;
import com.privito.sdk.banner.ShowAdCommand;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.device.DeviceInfo;
import com.privito.sdk.listeners.NativeAdCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.Dumpable;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterFactory;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.PhasedLoadable;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.network.BannerRequest;
import com.privito.sdk.network.DoNotDisturbException;
import com.privito.sdk.network.DynamicLayoutLoader;
import com.privito.sdk.network.GetAdLoader;
import com.privito.sdk.network.GetAdRequest;
import com.privito.sdk.network.HandshakeRequest;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.response.MediationResponse;
import com.privito.sdk.user.UserDataStorage;

import java.io.IOException;

public class NativeAdImpl extends BaseBannerAd<NativeMediationAdapter> implements NativeAd {
    /**
     * Checker that renderAdView(NativeAdView) hands to the displayed adapter, since that overload
     * takes none of its own.
     */
    private final VisibilityChecker visibilityChecker;
    /**
     * Passed into every ServerNativeAdapter and NativeAdapter the factory builds.
     */
    private final PhasedLoadable.Listener phasedListener;
    /**
     * When true, loading also needs a layout template, and onAdLoaded holds back the callback
     * until the template has a layout.
     */
    private final boolean dynamicTemplate;

    /**
     * View that renderAdView() with no argument fills; destroy clears it, after which that
     * overload returns null.
     */
    private NativeAdView adView;
    private NativeAdCallback callback;
    /**
     * Created on the first template fetch and reused; destroy releases it and sets it to null.
     */
    private Loader templateLoader;
    /**
     * Built once and kept, so later template fetches reuse the same request objects.
     */
    private Loader.Loadable templateLoadable;
    /**
     * Raised by onActivityResumed and dropped by onActivityPaused; renderAdView() will not draw
     * while it is false.
     */
    private boolean resumed;
    /**
     * Taken from each mediation response and read by the factory when it builds native adapters.
     */
    public boolean videoAllowed;
    /**
     * When set, destroy only releases the loader instead of running the full base destroy.
     */
    boolean destroyRequested;

    /**
     * Copied from the displayed adapter each time onAdLoaded gets past its template check.
     */
    public int uniqueId;

    /**
     * Base-class hook for turning a mediation command into an adapter; the work is done in
     * createMediationAdapter.
     */
    @Override
    protected NativeMediationAdapter createAdapter(MediationCommand mediationCommand) throws InvalidConfigurationException {
        return createMediationAdapter(mediationCommand);
    }

    /**
     * Always uses the interstitial banner size and the AdUnitStorage looked up by this unit id and
     * the NATIVE type.
     */
    NativeAdImpl(Context context,
                 String adUnitId,
                 NativeAdView adView,
                 VisibilityChecker visibilityChecker,
                 PhasedLoadable.Listener phasedListener,
                 boolean dynamicTemplate) {
        super(context, adUnitId, AdType.NATIVE, BannerSize.BANNER_SIZE_INTERSTITIAL, false,
                AdUnitStorage.getInstance(adUnitId, AdType.NATIVE));
        this.adView = adView;
        this.visibilityChecker = visibilityChecker;
        this.phasedListener = phasedListener;
        this.dynamicTemplate = dynamicTemplate;
    }

    /**
     * Draws only when the base class reports ready and an adapter is displayed. A
     * DynamicNativeAdView is emptied and re-inflated from the stored template on every call, so
     * rendering twice into the same view does not stack layouts. Impression options come from the
     * unit storage.
     */
    public void showAdView(NativeAdView adView, VisibilityChecker checker) {
        if (isReady() && (displayedAdapter != null)) {
            if (adView instanceof DynamicNativeAdView) {
                if (adView.getChildCount() > 0) {
                    adView.removeAllViews();
                }
                LayoutTemplate template = adUnitStorage.getDynamicLayoutTemplate();
                // The view's old children are already removed at this point, so a missing template
                // leaves the view empty.
                if (template == null) {
                    Logger.error("Can't show ad ID: " + adUnitId + ". Dynamic template it's not ready. State is " + state);
                    return;
                }
                ((DynamicNativeAdView) adView).inflate(adView.getContext(), template);
            }
            displayedAdapter.renderAdView(adView, checker,  adUnitStorage.getImpressionOptions());
        } else {
            Logger.info("Can't show ad ID: " + adUnitId + ". Cause it's not ready. State is " + state);
        }
    }

    @Override
    public void renderAdView(NativeAdView adView) {
        showAdView(adView, visibilityChecker);
    }

    /**
     * Returns the construction-time view even when showAdView declined to draw because the ad was
     * not ready. It returns null only when paused or after destroy.
     */
    @Override
    public NativeAdView renderAdView() {
        if (resumed && this.adView != null) {
            renderAdView(this.adView);
            return this.adView;
        } else {
            Logger.info("Can't show ad ID: " + adUnitId + ". Cause it's not visible.");
            if (!resumed) {
                Logger.info("Please check that onActivityResumed() is called before showAd()");
            }
        }
        return null;
    }

    @Override
    public NativeAdCallback getCallback() {
        return callback;
    }

    @Override
    public void setCallback(NativeAdCallback callback) {
        this.callback = callback;
    }

    @Override
    public NativeAdView getAdView() {
        return adView;
    }

    @Override
    public void onActivityResumed() {
        resumed = true;
        super.onActivityResumed();
    }

    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        resumed = false;
    }

    /**
     * The base load and the template fetch run side by side, and either one may finish first.
     * onAdLoaded is reached both through the base class hook and through templateCallback. It
     * reports only on the call where the template has a layout and the ad is ready.
     */
    @Override
    public void startLoading() {
        super.startLoading();

        if (this.dynamicTemplate) {
            LayoutTemplate template = adUnitStorage.getDynamicLayoutTemplate();
            if (template == null || !template.isUsable()) {
                getTemplateLoader()
                        .startLoading(getTemplateLoadable(), templateCallback);
            }
        }
    }

    /**
     * Either branch then releases the template loader and drops the view reference.
     */
    @Override
    public void destroy() {
        if (destroyRequested) {
            releaseLoader();
        } else {
            super.destroy();
        }

        if (templateLoader != null) {
            templateLoader.release();
            templateLoader = null;
        }

        adView = null;
    }
    
    /**
     * Set before delegating, so any adapter the factory builds while the base class processes this
     * response sees the new value rather than the previous one.
     */
    @Override
    protected void processResponse(MediationResponse mediationResponse) {
        videoAllowed = mediationResponse.isNativeVideoAllowed();
        super.processResponse(mediationResponse);
    }

    /**
     * Each command gets a fresh listener and factory. The command picks the build overload that
     * matches its kind (client, server or show), and the result is cast to the native adapter
     * type.
     */
    protected NativeMediationAdapter createMediationAdapter(MediationCommand command)
            throws InvalidConfigurationException {
        MediationListener mediationListener = new MediationListener(command);
        MediationAdapterFactory factory = new AdapterFactory(mediationListener);
        return (NativeMediationAdapter) command.createAdapter(factory);
    }

    /**
     * Example: the ad arrives first while the template is still loading, so the template is null
     * and the method returns. templateCallback then stores the template and calls this again; now
     * both checks pass and the callback fires.
     */
    @Override
    protected void onAdLoaded() {
        if (dynamicTemplate) {
            LayoutTemplate template = adUnitStorage.getDynamicLayoutTemplate();
            if (template == null || !template.hasLayout() || !isReady()) {
                return;
            }
        }

        if (callback != null) {
            callback.onAdLoaded(this);
        }

        if (displayedAdapter != null) {
            uniqueId = displayedAdapter.getUniqueId();
        }
    }

    /**
     * Like the other event hooks below, this forwards only when a callback is set; with none, the
     * event is dropped.
     */
    @Override
    protected void onAdFailed(ResponseStatus status) {
        if (callback != null) {
            callback.onAdFailed(this, status);
        }
    }

    @Override
    protected void onAdOpened() {
        if (callback != null) {
            callback.onAdOpened(this);
        }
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

    /**
     * The string is the loader's name; the loader is shared by all template fetches of this
     * instance.
     */
    private Loader getTemplateLoader() {
        if (templateLoader == null) {
            templateLoader = new Loader("Privito_Loader_DynamicTemplate");
        }
        return templateLoader;
    }

    /**
     * Pairs a handshake request with a DynamicLayoutLoader, each with its own HttpClient(false).
     * Because it is built only once, it keeps the unit id and disableClientAdapters values current
     * at first use.
     */
    private Loader.Loadable getTemplateLoadable() {
        if (templateLoadable == null) {
            HandshakeRequest handshakeCall = new HandshakeRequest(adUnitId, disableClientAdapters, AdType.NATIVE, adUnitStorage, new HttpClient(false));
            templateLoadable = new DynamicLayoutLoader(context, adUnitId, adUnitStorage, handshakeCall, new HttpClient(false));
        }
        return templateLoadable;
    }

    /**
     * Run on the main thread via the handler post in handleVideoComplete.
     */
    private void notifyCompleted() {
        if (callback != null) {
            callback.onAdCompleted(this);
        }
    }

    /**
     * Fails the load through the base class, then interrupts any adapter still loading, so a
     * template failure also stops the ad load.
     */
    private void handleError(ResponseStatus status) {
        failLoad(status);
        if (loadingAdapter != null) {
            loadingAdapter.interruptLoadAd();
        }
    }

    /**
     * Receives the outcome of the dynamic template fetch started by startLoading.
     */
    private final Loader.Callback templateCallback = new Loader.Callback() {
        @Override
        public void onLoadCompleted(Loader.Loadable loadable) {
            DynamicLayoutLoader loader = (DynamicLayoutLoader) loadable;
            LayoutTemplate layoutTemplate = loader.getTemplate();
            // A null template means ERROR, a cancel means EMPTY, and an I/O error is logged and
            // then mapped to ERROR.
            if (layoutTemplate != null) {
                adUnitStorage.setDynamicLayoutTemplate(layoutTemplate);
                onAdLoaded();
            } else {
                handleError(ResponseStatus.ERROR);
            }
        }

        @Override
        public void onLoadCanceled(Loader.Loadable loadable) {
            handleError(ResponseStatus.EMPTY);
        }

        @Override
        public void onLoadError(Loader.Loadable loadable, IOException error) {
            // Do-not-disturb errors are logged by message only, without a stack trace.
            if (error instanceof DoNotDisturbException) {
                Logger.error(error.getMessage());
            } else {
                Logger.error(error.getMessage(), error);
            }
            handleError(ResponseStatus.ERROR);
        }
    };

    /**
     * Per-command listener that adds video completion on top of the base adapter events.
     */
    final class MediationListener extends BaseBannerAd<NativeMediationAdapter>.AdapterListener implements NativeMediationListener {
        private MediationListener(MediationCommand mediationCommand) {
            super(mediationCommand);
        }

        @Override
        public final void onVideoComplete() {
            // Completions from a command that is no longer current are ignored.
            if (!isStaleCommand(mediationCommand)) {
                handleVideoComplete(mediationCommand);
            }
        }

        /**
         * Posts the completion callback to the main thread, then sends a BannerRequest with the
         * unit, type, network id and token of the command whose video finished.
         */
        final void handleVideoComplete(MediationCommand mediationCommand) {
            Logger.info(String.format("Ad video from [%s] network is completed", mediationCommand.getAdNetworkId()));
            String token = mediationCommand.getMediationToken();
            Logger.debug("With token: " + token);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyCompleted();
                }
            });
            new BannerRequest()
                    .setAdUnitId(adUnitId)
                    .setDisableClientAdapters(disableClientAdapters)
                    .setAdType(AdType.NATIVE)
                    .setAdNetworkId(mediationCommand.getAdNetworkId())
                    .setMediationToken(mediationCommand.getMediationToken())
                    .execute(context.getApplicationContext());
        }
    }

    /**
     * Maps each command kind to a native adapter, all wired to the single listener given at
     * construction.
     */
    class AdapterFactory extends MediationAdapterFactory {
        private final NativeMediationListener listener;

        @Override
        public MediationAdapter build(ClientAdCommand command) throws InvalidConfigurationException {
            return buildNetworkAdapter(command);
        }

        @Override
        public MediationAdapter build(ServerAdCommand command) throws InvalidConfigurationException {
            return buildTokenAdapter(command);
        }

        @Override
        public MediationAdapter build(ShowAdCommand command) throws InvalidConfigurationException {
            return buildNativeAdapter(command);
        }

        private AdapterFactory(NativeMediationListener listener) {
            this.listener = listener;
        }

        /**
         * Request data combines the stored user profile, the interstitial size, the last known
         * location and the network settings from the command. The registry config for that network
         * id then builds the adapter.
         */
        public NativeMediationAdapter buildNetworkAdapter(ClientAdCommand command) throws InvalidConfigurationException {
            String adNetworkId = command.getAdNetworkId();
            AdRequestData requestData = new AdRequestData.Builder()
                    .setUserProfile(UserDataStorage.getInstance().getUserData())
                    .setBannerSize(BannerSize.BANNER_SIZE_INTERSTITIAL)
                    .setLocation(DeviceInfo.getLastKnownLocation(context.getApplicationContext()))
                    .setServerParameters(command.getAdNetworkSettings())
                    .build();
            MediationConfig config = MediationAdapterRegistry.getMediationConfig(adNetworkId);
            return config.buildNativeAdAdapter(context, adNetworkId, requestData, videoAllowed, listener, MediationLogger.LOGGER);
        }

        /**
         * Wraps server-supplied native data and its callbacks directly.
         */
        public NativeMediationAdapter buildNativeAdapter(ShowAdCommand command) throws InvalidConfigurationException {
            return new ServerNativeAdapter(context, command.getNativeData(), command.getCallbacks(), videoAllowed, phasedListener, listener, MediationLogger.LOGGER);
        }

        public NativeMediationAdapter buildTokenAdapter(ServerAdCommand command) throws InvalidConfigurationException {
            String requestData = command.getRequestData();
            String mediationToken = command.getMediationToken();
            // Null or empty request data or token throws; with both present, the adapter loads
            // through a GetAdLoader. This path passes false where NativeAssetsAdapterFactory
            // passes true.
            if (!TextUtils.isEmpty(requestData) && !TextUtils.isEmpty(mediationToken)) {
                GetAdRequest getAdCall = new GetAdRequest(adUnitId, false, AdType.NATIVE, BannerSize.BANNER_SIZE_INTERSTITIAL, mediationToken, requestData, adUnitStorage, new HttpClient());
                GetAdLoader loader = new GetAdLoader(context, getAdCall);
                return new NativeAdapter(context, command, videoAllowed, loader, phasedListener, listener, MediationLogger.LOGGER);
            } else {
                throw new InvalidConfigurationException("Not all mandatory parameters are present");
            }
        }
    }

    /**
     * Also used as the header text in dump.
     */
    @Override
    public String toString() {
        return "id:" + requestId + ", state:" + state;
    }

    @Override
    public void reloadAd() {
        loadAd();
    }

    /**
     * Prints request id, state and identity hash in hex, then lets a Dumpable displayed adapter
     * print its own lines indented by two more spaces.
     */
    public void dump(Printer printer, String prefix) {
        printer.println(prefix + "NativeAd" + " (" + toString() + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        if (displayedAdapter instanceof Dumpable) {
            ((Dumpable) displayedAdapter).dump(printer, prefix + "  ");
        }
    }
}
