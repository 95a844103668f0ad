/*
 * Renders a native ad from server-supplied NativeAdData, with optional VAST video in place of the
 * main image. loadAd has NativeAdResourceLoader fetch resources, and onAllResourceLoaded stores
 * them and notifies the phased listener. By default that listener is this object, which runs a
 * VAST check only when video is allowed; onVideoChecked then sets videoAvailable, starts media
 * caching and reports loaded. renderAdView binds the data to a NativeAdView, adds a
 * NativeMediationView when video is usable, tracks impressions and wires clicks. The destroyed
 * flag set by invalidateAd stops later listener reports.
 */
package com.privito.sdk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Printer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.privito.sdk.R;
import com.privito.sdk.b.click.NativeAdCacheListener;
import com.privito.sdk.b.click.NativeAdClickListener;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.Dumpable;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.mediation.Latent;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.NativeAdResourceLoader;
import com.privito.sdk.mediation.NativeAdVastCacheLoader;
import com.privito.sdk.mediation.NativeAdVastLoader;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.PhasedLoadable;
import com.privito.sdk.mediation.ViewImpressionTracker;
import com.privito.sdk.mediation.ViewImpressionTrackerManager;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.nativead.NativeAdView;
import com.privito.sdk.network.response.TrackingUrls;
import com.privito.sdk.vast.EventManager;
import com.privito.sdk.vast.EventSubscriber;
import com.privito.sdk.vast.VastMediaLoadingEventSubscriber;
import com.privito.sdk.vast.domain.CacheStatus;
import com.privito.sdk.vast.domain.VastMediaModel;
import com.privito.sdk.vast.domain.VastModel;
import com.privito.sdk.vast.widget.NativeVastView;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ServerNativeAdapter implements
        View.OnClickListener, NativeAdClickListener, NativeAdCacheListener,
        Dumpable, Latent, NativeAdResourceLoader.Listener, NativeAdVastLoader.Listener,
        NativeMediationAdapter, PhasedLoadable, PhasedLoadable.Listener, ViewImpressionTracker.Listener {

    private final Context context;
    private final NativeMediationListener mediationListener;
    private final NativeAdData nativeAdData;
    private final TrackingUrls callbacks;
    /**
     * Fixed at construction. When false, onResourcesLoaded skips the VAST check, setVideoAvailable
     * keeps video off and renderAdView takes the non-video path.
     */
    private final boolean videoAllowed;
    private final NativeAdResourceLoader resourceLoader;
    private final NativeAdVastLoader vastLoader;
    private final NativeAdVastCacheLoader vastCacheLoader;
    private final ViewImpressionTrackerManager impressionTracker;
    private final MediationLogger mediationLogger;
    private final Latency.Builder latencyBuilder;
    /**
     * Either the external listener given to the constructor or this object itself. Resource and
     * VAST results are reported to it, so with an external listener the video check and
     * completeLoading are driven by that listener.
     */
    private final PhasedLoadable.Listener phasedListener;
    /**
     * Null when video is not allowed or the platform is older than Ice Cream Sandwich;
     * renderAdView then never builds a media view and clear skips unbinding.
     */
    private final MediationLayoutBinder mediaLayoutBinder;

    /**
     * Subscription for media-cache events, registered in setVideoAvailable and removed in
     * invalidateAd.
     */
    private EventSubscriber videoEventSubscriber;

    @Nullable
    private NativeAdData.AdData adData;
    private boolean destroyed;
    /**
     * True once a video media view was rendered. While set, view-based impressions are not
     * reported, leaving the impression to onVideoStarted.
     */
    private boolean mediaRendered;
    /**
     * True only when video is allowed, the VAST check succeeded and the ad has a media model;
     * cleared again when caching reports an error.
     */
    private boolean videoAvailable;
    private NativeMediationView mediaView;

    public ServerNativeAdapter(Context context,
                               @Nullable NativeAdData nativeAdData,
                               TrackingUrls callbacks,
                               boolean videoAllowed,
                               @Nullable PhasedLoadable.Listener listener,
                               NativeMediationListener mediationListener,
                               MediationLogger mediationLogger) throws InvalidConfigurationException {
        this(context, nativeAdData, callbacks, videoAllowed,
                new NativeAdResourceLoader(context), new NativeAdVastCacheLoader(context),
                new Latency.Builder(),
                listener, mediationListener, mediationLogger);
    }

    ServerNativeAdapter(Context context,
                        @Nullable NativeAdData nativeAdData,
                        TrackingUrls callbacks, boolean videoAllowed,
                        NativeAdResourceLoader resourceLoader,
                        NativeAdVastCacheLoader vastCacheLoader,
                        Latency.Builder latencyBuilder,
                        @Nullable PhasedLoadable.Listener listener,
                        NativeMediationListener mediationListener,
                        MediationLogger mediationLogger) throws InvalidConfigurationException {
        // Null data is rejected here, so every other method can use nativeAdData without checks.
        if (nativeAdData == null) {
            throw new InvalidConfigurationException("Received wrong data for server native controller");
        }

        this.videoAllowed = videoAllowed;
        this.context = context;
        this.mediationListener = mediationListener;
        this.mediationLogger = mediationLogger;
        // Falls back to this object, whose onResourcesLoaded and onVideoChecked drive the
        // remaining phases.
        phasedListener = listener != null ? listener : this;
        this.nativeAdData = nativeAdData;
        this.callbacks = callbacks;
        this.resourceLoader = resourceLoader;
        this.latencyBuilder = latencyBuilder;
        this.vastCacheLoader = vastCacheLoader;
        this.vastLoader = new NativeAdVastLoader(context);
        this.impressionTracker = new ViewImpressionTrackerManager();
        // The binder is created only with video allowed on Ice Cream Sandwich or later; without it
        // renderAdView never renders video.
        if (videoAllowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mediaLayoutBinder = new MediationLayoutBinder();
        } else {
            mediaLayoutBinder = null;
        }
    }

    /**
     * Returns null when the media model needs no subscriber, in which case setVideoAvailable
     * neither starts caching nor subscribes. Otherwise cache results for the media URL flow to
     * statusSetter.
     */
    private static EventSubscriber createVastEventSubscriber(
            VastMediaModel mediaModel,
            CacheStatusListener statusSetter) {
        EventSubscriber subscriber;
        if (mediaModel.isVastEventSubscriberRequired()) {
            final VastMediaLoadingEventSubscriber vastSubscriber = new VastMediaLoadingEventSubscriber(mediaModel.mediaUrl);
            vastSubscriber.setListener(statusSetter);
            subscriber = vastSubscriber;

        } else {
            subscriber = null;
        }
        return subscriber;
    }

    /**
     * Clears and detaches any media view left from an earlier render, found by its fixed id, so
     * repeated renders do not stack media views.
     */
    private static void removeMediaView(NativeAdView nativeAdView) {
        final NativeMediationView mediaView = (NativeMediationView) nativeAdView.findViewById(R.id.amp_core_media_view);
        if (mediaView != null) {
            mediaView.clearMedia();
            mediaView.removeAllViews();
            nativeAdView.removeView(mediaView);
        }
    }

    @Override
    public void onActivityPaused() {
        // mediaView is only set on Ice Cream Sandwich or later; pausing is forwarded to the VAST
        // player inside it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mediaView != null) {
                mediaView.vastView.onPause();
            }
        }
    }

    @Override
    public void onActivityResumed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mediaView != null) {
                mediaView.vastView.onResume();
            }
        }
    }

    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @Override
    public void loadAd() {
        loadAdResources(phasedListener);
    }

    @Override
    public void interruptLoadAd() {
        // Reports a single failure; calls after invalidation stay silent.
        if (!destroyed) {
            invalidateAd();

            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void renderAdView(NativeAdView nativeAdView, VisibilityChecker visibilityChecker, ImpressionOptions impressionOptions) {
        // Rendering before resources have loaded is logged and ignored.
        if (adData == null) {
            mediationLogger.error("[Privito] nativeAd does not available for showing");
            return;
        }

        // Video is shown only if it is allowed, the view offers a media container, the binder
        // exists and video is available. For example, with video allowed but videoAvailable
        // cleared by a cache error, the non-video path runs and mediaView becomes null.
        final boolean allowed = videoAllowed
                && nativeAdView.getMediaContainerView() != null
                && mediaLayoutBinder != null
                && videoAvailable;
        final VastModel vastModel = adData.getVastModel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && allowed && vastModel != null) {
            // Marking the media as rendered makes recordImpression skip its report, so the
            // impression comes from onVideoStarted instead.
            mediaRendered = true;
            removeMediaView(nativeAdView);
            mediaView = new NativeMediationView(nativeAdView.getContext());
            mediaView.setId(R.id.amp_core_media_view);
            if (adData.image != null) {
                // The image is the fallback shown if the VAST player errors. This adapter is its
                // click handler, so clicking it opens the destination.
                mediaView.setImage(adData.image.drawable, this);
            }
            mediaLayoutBinder.bindMediaLayout(mediaView, this);
            mediaView.setVast(vastModel);
        } else {
            mediaView = null;
        }
        // mediaView is null here on the non-video path, and renderAdData receives it as is.
        nativeAdView.renderAdData(adData, null, mediaView);
        // A failed registration is only logged; rendering continues and clicks are still wired.
        if (!impressionTracker.add(nativeAdView, this, impressionOptions, visibilityChecker)) {
            mediationLogger.error("[Privito] nativeAd was unable to track impression");
        }
        // Each clickable view gets this adapter as its listener, so any of them reports the click
        // and opens the destination URL.
        setClickListeners(nativeAdView.getClickableViews());
    }

    @Override
    public void invalidateAd() {
        // Setting destroyed first stops in-flight loader and video callbacks from reaching the
        // listener. Resources and the cache subscription are then released, and clear tears down
        // tracking and media bindings.
        destroyed = true;
        mediaView = null;
        resourceLoader.release();
        EventManager.getInstance().unsubscribe(videoEventSubscriber);
        clear();
    }

    @Override
    public void clear() {
        // Unlike invalidateAd, this leaves destroyed unset. It only drops impression tracking and
        // unbinds media views, each of which loses its listener and has its VAST view cleared.
        impressionTracker.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mediaLayoutBinder != null) {
                mediaLayoutBinder.unbindAll();
            }
        }
    }

    @Override
    public void recordImpression(View view) {
        // Skipped once a video media view was rendered, so a video ad counts its impression when
        // playback starts rather than on view visibility.
        if (!destroyed && !mediaRendered) {
            mediationListener.onBannerShow(callbacks.impressionUrls);
        }
    }

    private void setClickListeners(Collection<View> views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (!destroyed) {
            // Reports the click with both click and impression URLs before opening the
            // destination.
            mediationListener.onBannerClicked(callbacks.clickUrls, callbacks.impressionUrls);
            nativeAdData.openDestinationUrl(context);
        }
    }

    @Override
    public void dump(Printer pw, String prefix) {
        pw.println(
                prefix
                        + "PrivitoNativeAdapter ("
                        + toString()
                        + ") {"
                        + Integer.toHexString(System.identityHashCode(this))
                        + "}");
        impressionTracker.dump(pw, prefix);
    }

    @Override
    public String toString() {
        // Summary of the state flags, used by dump.
        return "isDestroyed:" + destroyed
                + "; isVideoAllowed:" + videoAllowed
                + ";isVideoAvailable:" + videoAvailable;
    }

    @Override
    public Latency getLatency() {
        return latencyBuilder.build();
    }

    @Override
    public void loadAdResources(PhasedLoadable.Listener listener) {
        if (!destroyed) {
            mediationListener.onStartLoad();

            // Starts the CDN latency measurement, which onAllResourceLoaded or onFailedToLoad
            // stops. The results arrive through those callbacks of this adapter.
            latencyBuilder.startCdnMeasure();
            resourceLoader.load(nativeAdData.adData, this);

        }
    }

    @Override
    public void checkVideoAvailable(PhasedLoadable.Listener listener) {
        // Without non-empty VAST XML there is nothing to load, so the listener is told at once
        // that video is unavailable. Otherwise onVastLoaded or onVastFailedToLoad answers later.
        if (adData != null && adData.vastTag != null && !TextUtils.isEmpty(adData.vastTag.xml)) {
            vastLoader.load(adData, this);

        } else {
            listener.onVideoChecked(false, this);
        }
    }

    @Override
    public boolean isVideoAllowed() {
        return videoAllowed;
    }

    @Override
    public void completeLoading() {
        // Final phase: reports loaded unless the adapter was invalidated meanwhile.
        if (!destroyed) {

            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public boolean isVideoAvailable() {
        return videoAvailable;
    }

    @Override
    public void setVideoAvailable(boolean videoAvailable) {
        VastMediaModel mediaModel = null;
        // A media model is looked up only if video is allowed, the check succeeded and resources
        // exist; any failing condition leaves videoAvailable false.
        if (this.videoAllowed && videoAvailable && adData != null) {
            mediaModel = adData.getMediaModel();
        }
        if (mediaModel != null) {

            this.videoAvailable = true;
            // CacheStatusListener reports cache completion back through onAdImpression and cache
            // errors through onAdClicked of this adapter.
            this.videoEventSubscriber = createVastEventSubscriber(mediaModel, new CacheStatusListener(adData, this));
            // Caching and the event subscription start only when a subscriber was created, and
            // videoAvailable stays true either way.
            if (videoEventSubscriber != null) {
                vastCacheLoader.load(mediaModel);
                EventManager.getInstance().subscribe(videoEventSubscriber, VastMediaLoadingEventSubscriber.getEventActions());
            }

        } else {
            this.videoAvailable = false;

        }
    }

    @Override
    public void onAllResourceLoaded(NativeAdData.AdData adData) {
        latencyBuilder.stopCdnMeasure();
        // The loaded data is stored before notifying, because the later phases read adData.
        this.adData = adData;
        phasedListener.onResourcesLoaded(this);
    }

    @Override
    public void onFailedToLoad(IOException exception) {
        if (!destroyed) {
            latencyBuilder.stopCdnMeasure();
            mediationLogger.error("[Privito] failed to load images", exception);
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    /**
     * Called from the media view when playback starts. This is the impression report for rendered
     * video, matching the skip in recordImpression.
     */
    @Override
    public void onVideoStarted() {
        if (!destroyed) {
            mediationListener.onBannerShow(callbacks.impressionUrls);
        }
    }

    /**
     * Default second phase when no external listener was given. Without video permission loading
     * finishes at once; otherwise the VAST check runs with this adapter as listener and ends in
     * onVideoChecked.
     */
    @Override
    public void onResourcesLoaded(PhasedLoadable loadable) {
        if (!destroyed) {
            if (this.videoAllowed) {
                checkVideoAvailable(this);

            } else {
                mediationListener.onBannerLoaded();
            }
        }
    }

    @Override
    public void onVideoCompleted() {
        if (!destroyed) {
            mediationListener.onVideoComplete();
        }
    }

    @Override
    public void onVideoChecked(boolean videoAvailable, PhasedLoadable loadable) {
        // Availability is settled before completeLoading reports the ad as loaded, so renderAdView
        // sees the final videoAvailable.
        setVideoAvailable(videoAvailable);
        completeLoading();
    }

    @Override
    public void onAdImpression(NativeAdData.AdData adData) {
        // Called by CacheStatusListener when media caching succeeds; swaps in the data carrying
        // the LOADED cache status.
        this.adData = adData;
    }

    @Override
    public void onAdClicked(NativeAdData.AdData adData) {
        // Called by CacheStatusListener when caching fails. Storing the ERROR status and clearing
        // both flags makes the next render take the non-video path and lets view impressions be
        // reported again.
        this.adData = adData;
        mediaRendered = false;
        videoAvailable = false;
    }

    @Override
    public void onVastLoaded(NativeAdData.AdData adData) {
        // A VAST result counts as video only if it yields a media model; both outcomes go to the
        // phased listener.
        this.adData = adData;
        final VastMediaModel mediaModel = this.adData.getMediaModel();
        if (mediaModel != null) {
            phasedListener.onVideoChecked(true, this);
        } else {
            phasedListener.onVideoChecked(false, this);
        }
    }

    @Override
    public void onVastFailedToLoad(IOException exception) {
        // A VAST load failure is treated as no video, so with the default listener loading still
        // completes without video.
        phasedListener.onVideoChecked(false, this);
    }

    @Override
    public int getUniqueId() {
        return 3;
    }

    /**
     * Keeps each bound media view with its listener, so unbindAll can clear every view's media and
     * listener at once from clear.
     */
    static class MediationLayoutBinder {
        private final Map<NativeMediationView, NativeAdCacheListener> bindings = new HashMap<>();

        private MediationLayoutBinder() {
        }

        public void bindMediaLayout(final NativeMediationView mediaLayout, final NativeAdCacheListener listener) {
            mediaLayout.setListener(listener);
            bindings.put(mediaLayout, listener);
        }

        public void unbindAll() {
            for (NativeMediationView mediaLayout : bindings.keySet()) {
                mediaLayout.clearMedia();
            }
            bindings.clear();
        }
    }

    /**
     * Turns media-cache events for one ad into a copy of its AdData with the nested media model's
     * cache status set, and hands that copy back to the adapter.
     */
    static class CacheStatusListener implements VastMediaLoadingEventSubscriber.Listener {

        private final NativeAdData.AdData adData;
        private final NativeAdClickListener cacheListener;

        CacheStatusListener(NativeAdData.AdData adData, NativeAdClickListener cacheListener) {
            this.adData = adData;
            this.cacheListener = cacheListener;
        }

        @Override
        public void onLoaded(String vastMediaUrl, final String cacheUri) {
            final CacheStatus cacheStatus = new CacheStatus(CacheStatus.Status.LOADED, cacheUri);
            cacheListener.onAdImpression(buildAdData(cacheStatus));
        }

        @Override
        public void onError(String vastMediaUrl, String error) {
            final CacheStatus cacheStatus = new CacheStatus(CacheStatus.Status.ERROR);
            cacheListener.onAdClicked(buildAdData(cacheStatus));
        }

        private NativeAdData.AdData buildAdData(final CacheStatus cacheStatus) {
            // The nested setters rebuild AdData, its VAST tag, VAST model and media model in turn,
            // changing only the cache status.
            return adData
                    .newBuilder()
                    .setVastTag(new NativeAdData.Setter<NativeAdData.AdData.VastTag.Builder>() {
                        @Override
                        public NativeAdData.AdData.VastTag.Builder set(NativeAdData.AdData.VastTag.Builder builder) {
                            return builder
                                    .setVast(new NativeAdData.Setter<VastModel.Builder>() {
                                        @Override
                                        public VastModel.Builder set(VastModel.Builder builder) {
                                            return builder
                                                    .setVastMediaModel(new VastModel.Setter<VastMediaModel.Builder>() {
                                                        @Override
                                                        public VastMediaModel.Builder set(VastMediaModel.Builder builder) {
                                                            return builder.setCacheStatus(cacheStatus);
                                                        }
                                                    });
                                        }
                                    });
                        }
                    })
                    .build();
        }
    }

    /**
     * Stacks a fallback image under the VAST player, both filling the parent. Player events switch
     * visibility between them and are forwarded to the listener.
     */
    static class NativeMediationView extends RelativeLayout implements NativeVastView.Listener {
        final ImageView imageView;
        final NativeVastView vastView;
        @Nullable
        private NativeAdCacheListener listener;

        NativeMediationView(Context context) {
            this(context, null);
        }

        NativeMediationView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        NativeMediationView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            setLayoutParams(params);
            setBackgroundColor(Color.TRANSPARENT);

            final LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            imageParams.addRule(CENTER_IN_PARENT, -1);
            imageView = new ImageView(context);
            imageView.setLayoutParams(imageParams);
            imageView.setBackgroundColor(Color.TRANSPARENT);
            // The image stays hidden until the player reports an error.
            imageView.setVisibility(View.GONE);
            addView(imageView);

            final LayoutParams mediaParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            mediaParams.addRule(CENTER_IN_PARENT, -1);
            vastView = new NativeVastView(context);
            vastView.setLayoutParams(mediaParams);
            vastView.setBackgroundColor(Color.TRANSPARENT);
            addView(vastView);
        }

        void setImage(Drawable drawable, @Nullable OnClickListener listener) {
            imageView.setImageDrawable(drawable);
            imageView.setOnClickListener(listener);
        }

        void setVast(VastModel vastModel) {
            vastView.setVast(vastModel);
        }

        void setListener(NativeAdCacheListener listener) {
            this.listener = listener;
            // The view registers itself with the player so it can toggle visibility before
            // forwarding events to the listener.
            this.vastView.setListener(this);
        }

        void clearMedia() {
            // Dropping the listener stops further start and completion events from reaching the
            // adapter.
            listener = null;
            vastView.clear();
        }

        @Override
        public void onStarted() {
            // On playback start the whole view is made visible, in case an earlier error hid it,
            // and the image is hidden.
            setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            vastView.setVisibility(View.VISIBLE);
            if (listener != null) {
                listener.onVideoStarted();
            }
        }

        @Override
        public void onError() {
            // The visibility change is posted to run later on the view's thread. With an image
            // drawable the view falls back to it; otherwise the whole media view is hidden.
            post(new Runnable() {
                @Override
                public void run() {
                    if (imageView.getDrawable() != null) {
                        imageView.setVisibility(View.VISIBLE);
                        vastView.setVisibility(View.GONE);
                    } else {
                        setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onClick() {
            // Do nothing
        }

        @Override
        public void onCompleted() {
            if (listener != null) {
                listener.onVideoCompleted();
            }
        }
    }
}
