/*
 * Loads MoPub native ads and hands them to the mediation layer as NativeAdData. loadAd asks
 * MoPubNative for an ad. onNativeLoad keeps the returned NativeAd, reads its fields through the
 * subclass's WrapperAd, and gives the built data to NativeAdResourceLoader, with latency timing
 * the image download. onAllResourceLoaded stores adData and reports the ad as loaded. renderAdView
 * then binds the stored NativeAd to the caller's view and attaches this adapter as event listener,
 * so impressions and clicks return through onImpression and onClick. Every call into
 * mediationListener is skipped once invalidateAd has set isDestroyed.
 */
package com.privito.sdk.mediation.mopub;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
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
import com.privito.sdk.mediation.NativeAdResourceLoader;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.nativead.NativeAdView;
import com.mopub.common.util.Drawables;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MoPubAdRenderer;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;

import java.io.IOException;

abstract class MoPubNativeMediationAdapter implements Dumpable, Latent,
        NativeAdResourceLoader.Listener,
        NativeMediationAdapter,
        MoPubAdRenderer<BaseNativeAd>,
        MoPubNative.MoPubNativeNetworkListener,
        NativeAd.MoPubNativeEventListener {

    private final MoPubNative moPubNative;
    private final NativeMediationListener mediationListener;
    private final NativeAdResourceLoader resourceLoader;
    private final Drawable privacyIcon;
    /**
     * Shared timer: onNativeLoad starts the download measure, the resource-loader callbacks stop
     * it, and getLatency builds a snapshot from it.
     */
    private final Latency.Builder latency;
    final MediationLogger mediationLogger;

    /**
     * Set by invalidateAd and never cleared; it stops listener reports but does not stop
     * onNativeLoad from running.
     */
    private boolean isDestroyed;

    @Nullable
    private NativeAd nativeAd;
    /**
     * Non-null only after all images have loaded; renderAdView needs it together with nativeAd.
     */
    @Nullable
    NativeAdData.AdData adData;

    MoPubNativeMediationAdapter(@NonNull Args args,
                                @NonNull Context context,
                                @NonNull NativeMediationListener listener,
                                @NonNull MediationLogger logger) {
        // This adapter is passed as the network listener and registered as a renderer, so MoPub
        // calls back into it for both load results and rendering.
        this.moPubNative = new MoPubNative(context, args.adUnitId, this);
        moPubNative.registerAdRenderer(this);

        this.mediationListener = listener;
        this.mediationLogger = logger;
        this.resourceLoader = new NativeAdResourceLoader(context);
        this.privacyIcon = Drawables.NATIVE_PRIVACY_INFORMATION_ICON.createDrawable(context);
        this.latency = new Latency.Builder();
    }

    MoPubNativeMediationAdapter(@NonNull MoPubNative moPubNative,
                                @NonNull NativeMediationListener listener,
                                @NonNull MediationLogger logger,
                                @NonNull Latency.Builder latency,
                                @NonNull NativeAdResourceLoader resourceLoader,
                                @NonNull Drawable privacyIcon) {
        // Uses the supplied MoPubNative as it is, without registering this adapter on it, so any
        // listener wiring is left to the caller.
        this.moPubNative = moPubNative;
        this.mediationListener = listener;
        this.mediationLogger = logger;
        this.resourceLoader = resourceLoader;
        this.privacyIcon = privacyIcon;
        this.latency = latency;
    }

    @Override
    public void onActivityResumed() { }

    @Override
    public void onActivityPaused() { }

    @Override
    public void onActivityDestroyed() {
        this.invalidateAd();
    }

    @Override
    public void loadAd() {
        if (!this.isDestroyed) {
            moPubNative.makeRequest();
            mediationListener.onStartLoad();
        }
    }

    @Override
    public void clear() {
        // Only detaches event callbacks from the current ad; the ad and the adapter stay alive,
        // and a later renderAdView attaches the listener again.
        if (nativeAd != null) {
            nativeAd.setMoPubNativeEventListener(null);
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!this.isDestroyed) {
            this.invalidateAd();
            this.mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void renderAdView(@NonNull NativeAdView view,
                             @NonNull VisibilityChecker checker,
                             @NonNull ImpressionOptions options) {
        // Both fields are set only after onNativeLoad and onAllResourceLoaded have run; before
        // that, rendering logs an error and leaves the view untouched.
        if (nativeAd == null || adData == null) {
            mediationLogger.error("[MoPub] nativeAd does not available for showing");
        } else {
            nativeAd.setMoPubNativeEventListener(this);
            // prepare is called before renderAdView, so MoPub has the view before the ad content
            // is drawn into it.
            nativeAd.prepare(view);
            nativeAd.renderAdView(view);
        }
    }

    @Override
    public void invalidateAd() {
        this.isDestroyed = true;
        // The request object is destroyed on every call, while the stored nativeAd is destroyed
        // but left in the field.
        moPubNative.destroy();
        if (nativeAd != null) {
            nativeAd.setMoPubNativeEventListener(null);
            nativeAd.destroy();
        }
    }

    @Override
    public void onNativeLoad(@NonNull final NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        // The subclass decides how the network-specific BaseNativeAd is read; the anonymous
        // setters below pull each value from this wrapper.
        final WrapperAd ad = buildWrapper(nativeAd.getBaseNativeAd());

        NativeAdData.AdData.Builder builder = new NativeAdData.AdData.Builder()
                .setTitle(ad.getTitle())
                .setText(ad.getText())
                .setCallToAction(ad.getCallToAction())
                .setIcon(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                    @NonNull
                    @Override
                    public NativeAdData.AdData.Image.Builder set(@NonNull NativeAdData.AdData.Image.Builder builder) {
                        return builder.setUrl(ad.getIconImageUrl());
                    }
                })
                .setImage(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                    @NonNull
                    @Override
                    public NativeAdData.AdData.Image.Builder set(@NonNull NativeAdData.AdData.Image.Builder builder) {
                        return builder.setUrl(ad.getMainImageUrl());
                    }
                })
                .setStarRating(new NativeAdData.Setter<NativeAdData.AdData.Rating.Builder>() {
                    @NonNull
                    @Override
                    public NativeAdData.AdData.Rating.Builder set(@NonNull NativeAdData.AdData.Rating.Builder builder) {
                        return builder.setValue(ad.getStarRating());
                    }
                })
                .setAdChoice(new NativeAdData.Setter<NativeAdData.AdData.AdChoice.Builder>() {
                    @NonNull
                    @Override
                    public NativeAdData.AdData.AdChoice.Builder set(@NonNull NativeAdData.AdData.AdChoice.Builder builder) {
                        return builder
                                .setIcon(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                                    @NonNull
                                    @Override
                                    public NativeAdData.AdData.Image.Builder set(@NonNull NativeAdData.AdData.Image.Builder builder) {
                                        // When MoPub supplies no privacy icon URL, the bundled
                                        // privacy drawable is used for the AdChoice image.
                                        String imageUrl = ad.getPrivacyInformationIconImageUrl();
                                        if (TextUtils.isEmpty(imageUrl)) {
                                            builder.setDrawable(privacyIcon);
                                        } else {
                                            builder.setUrl(imageUrl);
                                        }
                                        return builder.setUrl(imageUrl);
                                    }
                                })
                                .setClickUrl(ad.getPrivacyInformationIconClickThroughUrl());
                    }
                });

        // Timing covers only the image download started by the next call, not the MoPub request
        // itself.
        latency.startCdnMeasure();
        resourceLoader.load(builder.build(), this);
    }

    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
        if (!this.isDestroyed) {
            this.invalidateAd();
            // EMPTY_AD_RESPONSE and NETWORK_NO_FILL are reported as EMPTY; any other code is
            // reported as ERROR, and the adapter is torn down first in both cases.
            switch (errorCode) {
                case EMPTY_AD_RESPONSE:
                case NETWORK_NO_FILL:
                    this.mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                    break;
                default:
                    this.mediationListener.onFailedToLoad(AdapterStatus.ERROR);
            }
        }
    }

    @NonNull
    @Override
    public View createAdView(Context context, ViewGroup parent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onImpression(View view) {
        if (!this.isDestroyed) {
            mediationListener.onBannerShow();
        }
    }

    @Override
    public void onClick(View view) {
        if (!this.isDestroyed) {
            mediationListener.onBannerClicked();
        }
    }

    @Override
    public void onAllResourceLoaded(@NonNull NativeAdData.AdData adData) {
        if (!isDestroyed) {
            latency.stopCdnMeasure();
            this.adData = adData;
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public void onFailedToLoad(@NonNull IOException exception) {
        if (!isDestroyed) {
            // The measure is stopped here too, so getLatency also covers a download that failed.
            latency.stopCdnMeasure();
            mediationLogger.error("[MoPub] failed to load images", exception);
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @NonNull
    @Override
    public Latency getLatency() {
        return latency.build();
    }

    @Override
    public void dump(@NonNull Printer printer, @NonNull String prependString) {
        // The identity hash, printed in hex, tells apart adapter instances whose toString output
        // is the same.
        printer.println(prependString + "MoPubNativeMediationAdapter (" + toString() + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
    }

    /**
     * Called once per loaded ad from onNativeLoad; the wrapper it returns supplies every field and
     * image URL used there.
     */
    protected abstract WrapperAd buildWrapper(@NonNull BaseNativeAd baseAd);

    /**
     * The view of a MoPub native ad that onNativeLoad reads; getStarRating is boxed and is passed
     * to the rating builder as it is.
     */
    interface WrapperAd {
        String getTitle();

        String getText();

        String getCallToAction();

        String getIconImageUrl();

        String getMainImageUrl();

        Double getStarRating();

        String getPrivacyInformationIconImageUrl();

        String getPrivacyInformationIconClickThroughUrl();
    }
}
