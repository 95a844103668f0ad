/*
 * Loads a Facebook NativeAd, turns its title, body, call to action, icon, cover image and star
 * rating into NativeAdData, and renders that into a NativeAdView. Loading has two stages:
 * onAdLoaded builds the data and hands it to a NativeAdResourceLoader, and only when that loader
 * reports success is adData stored and onBannerLoaded sent. The time spent in the loader is
 * recorded in the latency builder. Rendering needs both the loaded SDK ad and adData. clear
 * unregisters the rendered views, while invalidateAd destroys the ad for good.
 */
package com.privito.sdk.mediation.facebook;

import android.content.Context;
import android.graphics.Color;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.Dumpable;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.mediation.Latent;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.NativeAdData.AdData.Image;
import com.privito.sdk.mediation.NativeAdData.AdData.Rating;
import com.privito.sdk.mediation.NativeAdResourceLoader;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.nativead.NativeAdView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import java.io.IOException;
import java.util.List;

class FacebookNativeMediationAdapter extends FacebookMediationAdapter<NativeMediationListener> implements NativeMediationAdapter, Dumpable, Latent, NativeAdResourceLoader.Listener {
    /**
     * Times the resource loading stage; started in onAdLoaded and stopped in either loader
     * callback.
     */
    private final Latency.Builder latency;
    private final NativeAdResourceLoader resourceLoader;
    private final NativeAd nativeAd;
    private final boolean videoAllowed;
    /**
     * Null until the resource loader finishes, and renderAdView does not render while it is null.
     */
    private NativeAdData.AdData adData;

    FacebookNativeMediationAdapter(Args args, Context context, boolean videoAllowed, NativeMediationListener listener, MediationLogger logger) {
        super(args, listener, logger);
        this.videoAllowed = videoAllowed;
        resourceLoader = new NativeAdResourceLoader(context);
        nativeAd = new NativeAd(context, args.placementId);
        nativeAd.setAdListener(this);
        latency = new Latency.Builder();
    }

    FacebookNativeMediationAdapter(Context context, boolean videoAllowed, NativeMediationListener listener, MediationLogger logger,
                                   NativeAd ad, Latency.Builder latencyBuilder, NativeAdData.AdData adData) {
        super(listener, logger);
        this.resourceLoader = new NativeAdResourceLoader(context);
        this.videoAllowed = videoAllowed;
        this.nativeAd = ad;
        this.latency = latencyBuilder;
        this.adData = adData;
    }

    @Override
    public void loadAd() {
        super.loadAd();
        nativeAd.loadAd();
    }

    @Override
    public void renderAdView(NativeAdView nativeAdView, VisibilityChecker visibilityChecker, ImpressionOptions options) {
        // Both checks are needed because the SDK ad can be loaded while its images are still being
        // fetched, and adData is set only after the fetch finishes.
        if (nativeAd.isAdLoaded() && adData != null) {
            final AdChoicesView adChoiceView = new AdChoicesView(nativeAdView.getContext(), nativeAd, true);
            final MediaView mediaView;
            // A MediaView is created only when video is allowed; otherwise the media params carry
            // no media view.
            if (videoAllowed) {
                mediaView = new MediaView(nativeAdView.getContext());
                mediaView.setBackgroundColor(Color.TRANSPARENT);
                mediaView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mediaView.setNativeAd(nativeAd);
            } else {
                mediaView = null;
            }
            final NativeAdView.MediaParams mediaParams = new NativeAdView.MediaParams.Builder().setMediaView(mediaView).setClickable(true).build();
            nativeAdView.renderAdData(adData, adChoiceView, mediaParams);

            // Registration is skipped when the rendered view reports no clickable children, so
            // registerViewForInteraction is never called with an empty list.
            final List<View> clickableViews = nativeAdView.getClickableViews();
            if (!clickableViews.isEmpty()) {
                nativeAd.registerViewForInteraction(nativeAdView, clickableViews);
            }
        } else {
            mediationLogger.error("[Facebook] nativeAd does not available for showing");
        }
    }

    /**
     * Unregisters views and clears the listener before destroying, so no SDK callback reaches this
     * adapter afterwards, then sets the destroyed flag.
     */
    @Override
    public void invalidateAd() {
        nativeAd.unregisterView();
        nativeAd.setAdListener(null);
        nativeAd.destroy();
        super.invalidateAd();
    }

    /**
     * Only detaches the rendered views. The ad and adData are kept, so a later renderAdView call
     * is not blocked by this.
     */
    @Override
    public void clear() {
        nativeAd.unregisterView();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        if (ad == nativeAd) {
            super.onError(ad, adError);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (!isDestroyed && ad == nativeAd) {
            final NativeAdData.AdData.Builder builder = new NativeAdData.AdData.Builder()
                    .setTitle(nativeAd.getAdTitle())
                    .setText(nativeAd.getAdBody())
                    .setCallToAction(nativeAd.getAdCallToAction());
            // Icon, cover image and rating are set only when the SDK supplies them. The icon and
            // cover setters call the SDK getter again when applied, while the rating setter uses
            // the value captured here.
            if (nativeAd.getAdIcon() != null) {
                builder.setIcon(new NativeAdData.Setter<Image.Builder>() {
                    @Override
                    public Image.Builder set(Image.Builder builder) {
                        return builder.setUrl(nativeAd.getAdIcon().getUrl());
                    }
                });
            }
            if (nativeAd.getAdCoverImage() != null) {
                builder.setImage(new NativeAdData.Setter<Image.Builder>() {
                    @Override
                    public Image.Builder set(Image.Builder builder) {
                        return builder.setUrl(nativeAd.getAdCoverImage().getUrl());
                    }
                });
            }
            final NativeAd.Rating adStarRating = nativeAd.getAdStarRating();
            if (adStarRating != null) {
                builder.setStarRating(new NativeAdData.Setter<Rating.Builder>() {
                    @Override
                    public Rating.Builder set(Rating.Builder builder) {
                        return builder.setScale(adStarRating.getScale()).setValue(adStarRating.getValue());
                    }
                });
            }
            // Starts timing before handing the data to the loader; onAllResourceLoaded or
            // onFailedToLoad stops it.
            latency.startCdnMeasure();
            resourceLoader.load(builder.build(), this);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        // No destroyed check here, because the base method makes it.
        if (ad == nativeAd) {
            super.onAdClicked(ad);
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        if (!isDestroyed && ad == nativeAd) {
            mediationListener.onBannerShow();
        }
    }

    @Override
    public void dump(Printer pw, String prefix) {
        // Prints one line such as prefix followed by FacebookNativeMediationAdapter (toString
        // value) {hex identity hash}.
        pw.println(prefix + FacebookNativeMediationAdapter.class.getSimpleName() + " (" + toString() + ") {" +
                Integer.toHexString(System.identityHashCode(this)) + "}");
    }

    @Override
    public Latency getLatency() {
        return latency.build();
    }

    /**
     * Keeps the data the loader returns rather than the built one, and only now reports the ad as
     * loaded to the listener.
     */
    @Override
    public void onAllResourceLoaded(NativeAdData.AdData adData) {
        if (!isDestroyed) {
            latency.stopCdnMeasure();
            this.adData = adData;
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public void onFailedToLoad(IOException e) {
        // Image failures are reported as ERROR after the cause is logged; unlike onError, this
        // path does not set the destroyed flag.
        if (!isDestroyed) {
            latency.stopCdnMeasure();
            mediationLogger.error("[Facebook] failed to load images", e);
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public int getUniqueId() {
        // Returns the same constant for every instance, whatever its state.
        return 6;
    }
}
