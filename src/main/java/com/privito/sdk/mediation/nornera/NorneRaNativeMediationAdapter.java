/*
 * Loads NorneRa native ads and shows them in the SDK's own NativeAdView. loadAd sends the prebuilt
 * AdRequest through NativeAdManager. onAdReceived builds NativeAdData from the response, setting
 * icon, image and rating only when present, and NativeAdResourceLoader then fetches the images.
 * onAllResourceLoaded stores adData and reports the ad as loaded. renderAdView draws that data,
 * registers the view for impression tracking and routes clicks through performClick; impressions
 * return through recordImpression. Every call into mediationListener is skipped once invalidateAd
 * has set isDestroyed.
 */
package com.privito.sdk.mediation.nornera;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Printer;
import android.view.View;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.Dumpable;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.mediation.Latent;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.NativeAdResourceLoader;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.ViewImpressionTracker;
import com.privito.sdk.mediation.ViewImpressionTrackerManager;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.nativead.NativeAdView;
import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.nativeads.NativeAdManager;
import com.nornera.android.ads.nativeads.NativeAdResponse;

import java.io.IOException;

/**
 * Native NorneRa mediation adapter.
 */
class NorneRaNativeMediationAdapter extends NorneRaMediationAdapter implements
        Dumpable,
        Latent,
        NativeAdResourceLoader.Listener,
        NativeMediationAdapter,
        ViewImpressionTracker.Listener,
        NativeAdManager.RequestListener {

    private final NativeMediationListener mediationListener;
    private final NativeAdResourceLoader resourceLoader;
    /**
     * Shared by renderAdView, which adds views, and by clear and invalidateAd, which drop them;
     * dump prints it too.
     */
    private final ViewImpressionTrackerManager impressionTrackerManager;
    private final AdRequest adRequest;
    private final Latency.Builder latency;

    /**
     * Set by invalidateAd and never cleared, so a torn-down adapter ignores every later callback.
     */
    boolean isDestroyed;

    /**
     * Kept from onAdReceived so that recordImpression and performClick can report back to NorneRa.
     */
    @Nullable
    private NativeAdResponse nativeAdResponse;
    /**
     * Non-null only after all images have loaded; renderAdView draws nothing until then.
     */
    @Nullable
    private NativeAdData.AdData adData;

    NorneRaNativeMediationAdapter(@NonNull Context context,
                                      @NonNull Args args,
                                      @NonNull NativeMediationListener listener,
                                      @NonNull MediationLogger logger) {
        // The request is built from args once here, so every loadAd call sends the same AdRequest.
        this(context, args, listener, logger, new NativeAdResourceLoader(context), new ViewImpressionTrackerManager(), new Latency.Builder(), args.buildAdRequest());
    }

    NorneRaNativeMediationAdapter(@NonNull Context context,
                                      @NonNull Args args,
                                      @NonNull NativeMediationListener listener,
                                      @NonNull MediationLogger logger,
                                      @NonNull NativeAdResourceLoader resourceLoader,
                                      @NonNull ViewImpressionTrackerManager impressionTrackerManager,
                                      @NonNull Latency.Builder latency,
                                      @NonNull AdRequest adRequest) {
        // The superclass keeps the context and the logger, which loadAd and the error paths read
        // as context and mediationLogger.
        super(context, logger);
        this.mediationListener = listener;
        this.adRequest = adRequest;
        this.resourceLoader = resourceLoader;
        this.impressionTrackerManager = impressionTrackerManager;
        this.latency = latency;
    }

    @Override
    public void onActivityResumed() { }

    @Override
    public void onActivityPaused() { }

    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @Override
    public void loadAd() {
        if (!this.isDestroyed) {
            NativeAdManager.requestAd(context, this.adRequest, this);
            mediationListener.onStartLoad();
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!this.isDestroyed) {
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void renderAdView(@NonNull NativeAdView view,
                             @NonNull VisibilityChecker checker,
                             @NonNull ImpressionOptions options) {
        if (adData == null) {
            mediationLogger.error("[NorneRa] nativeAd does not available for showing");
        } else {
            view.renderAdData(adData);

            // Track impression
            if (!impressionTrackerManager.add(view, this, options, checker)) {
                mediationLogger.error("[NorneRa] nativeAd was unable to track impression");
            }

            // Track click
            for (View v : view.getClickableViews()) {
                // setOnClickListener replaces any listener already set on these views, so every
                // click goes through performClick.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performClick(v);
                    }
                });
            }
        }
    }

    @Override
    public void invalidateAd() {
        this.isDestroyed = true;
        // nativeAdResponse and adData are left in place; the isDestroyed checks are what stop them
        // from being used.
        resourceLoader.release();
        impressionTrackerManager.clear();
    }

    @Override
    public void clear() {
        // Drops only the impression tracking; the adapter stays usable, and a later renderAdView
        // registers the view again.
        impressionTrackerManager.clear();
    }

    @Override
    public void onAdReceived(@Nullable NativeAdResponse ad) {
        if (!this.isDestroyed) {
            // A null response is treated as no fill and reported as EMPTY.
            if (ad == null) {
                mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
            } else {
                nativeAdResponse = ad;
                NativeAdData.AdData.Builder adDataBuilder = new NativeAdData.AdData.Builder()
                        .setTitle(ad.getTitle())
                        .setText(ad.getDescription())
                        .setCallToAction(ad.getCallToAction());

                String adIconUrl = ad.getIconUrl();
                // Empty URLs are skipped, so the loader is never asked for them; for example, a
                // response with an empty icon URL and a null rating yields data with title, text,
                // call to action and main image only.
                if (!TextUtils.isEmpty(adIconUrl)) {
                    adDataBuilder.setIcon(new IconSetter(adIconUrl));
                }

                String adImageUrl = ad.getMainImageUrl();
                if (!TextUtils.isEmpty(adImageUrl)) {
                    adDataBuilder.setImage(new ImageSetter(adImageUrl));
                }

                Double adStarRating = ad.getRating();
                if (adStarRating != null) {
                    adDataBuilder.setStarRating(new RatingSetter(adStarRating));
                }

                // Timing covers only the image download, not the ad request.
                latency.startCdnMeasure();
                resourceLoader.load(adDataBuilder.build(), this);
            }
        }
    }

    @Override
    public void onAdError(@Nullable AdError error) {
        if (!this.isDestroyed) {
            // NO_FILL and a null error are reported as EMPTY; any other error is reported as
            // ERROR.
            if (error != null) {
                switch (error) {
                    case NO_FILL:
                        mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                        break;
                    default:
                        mediationListener.onFailedToLoad(AdapterStatus.ERROR);
                }
            } else {
                mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
            }
        }
    }

    @Override
    public void onAllResourceLoaded(@NonNull NativeAdData.AdData adData) {
        if (!isDestroyed) {
            this.adData = adData;
            latency.stopCdnMeasure();
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public void onFailedToLoad(@NonNull IOException exception) {
        if (!isDestroyed) {
            mediationLogger.error("[NorneRa] failed to load images", exception);
            latency.stopCdnMeasure();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void recordImpression(@NonNull View view) {
        if (!isDestroyed) {
            if (nativeAdResponse != null) {
                // NorneRa's impression is recorded with the view's own context; the listener is
                // still told even when no response is stored.
                nativeAdResponse.registerImpression(view.getContext());
            }
            mediationListener.onBannerShow();
        }
    }

    @NonNull
    @Override
    public Latency getLatency() {
        return latency.build();
    }

    @Override
    public void dump(@NonNull Printer printer, @NonNull String prependString) {
        // Nested entries are indented by two spaces under this adapter's line.
        printer.println(prependString + "NorneRaNativeMediationAdapter (" + toString() + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        impressionTrackerManager.dump(printer, prependString + "  ");
    }

    @NonNull
    @Override
    public String toString() {
        // Used in the dump line to show whether the adapter was torn down.
        return "isDestroyed:" + this.isDestroyed;
    }

    void performClick(View v) {
        if (!isDestroyed && nativeAdResponse != null) {
            // A click is reported to the listener only when NorneRa's performClick returns true.
            if (nativeAdResponse.performClick(v.getContext())) {
                mediationListener.onBannerClicked();
            }
        }
    }

    @Override
    public int getUniqueId() {
        return 8;
    }

    /**
     * Holds a fixed rating for the data builder; onAdReceived checks for null before calling it,
     * so unboxing into the double field cannot fail there.
     */
    static final class RatingSetter implements NativeAdData.Setter<NativeAdData.AdData.Rating.Builder> {
        private final double adStarRating;

        private RatingSetter(double starRating) {
            this.adStarRating = starRating;
        }

        @NonNull
        @Override
        public final NativeAdData.AdData.Rating.Builder set(@NonNull NativeAdData.AdData.Rating.Builder builder) {
            return builder.setValue(adStarRating);
        }
    }

    /**
     * Holds a fixed main-image URL; onAdReceived creates it only for a non-empty URL.
     */
    static final class ImageSetter implements NativeAdData.Setter<NativeAdData.AdData.Image.Builder> {
        private final String imageUrl;

        private ImageSetter(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        @NonNull
        @Override
        public final NativeAdData.AdData.Image.Builder set(@NonNull NativeAdData.AdData.Image.Builder builder) {
            return builder.setUrl(imageUrl);
        }
    }

    /**
     * Holds a fixed icon URL; onAdReceived creates it only for a non-empty URL.
     */
    static final class IconSetter implements NativeAdData.Setter<NativeAdData.AdData.Image.Builder> {
        private final String iconUrl;

        private IconSetter(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        @NonNull
        @Override
        public final NativeAdData.AdData.Image.Builder set(@NonNull NativeAdData.AdData.Image.Builder builder) {
            return builder.setUrl(iconUrl);
        }
    }
}
