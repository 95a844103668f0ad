/*
 * Adapts MoPub static native ads to the SDK's native ad interfaces, on top of the shared MoPub
 * native adapter base. supports accepts only StaticNativeAd instances, and buildWrapper wraps such
 * an ad in StaticWrapperAd so its fields are read through the WrapperAd interface. renderAdView
 * draws the inherited adData into an SDK NativeAdView. The wrapper only forwards each getter to
 * the MoPub ad.
 */
package com.privito.sdk.mediation.mopub;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.privito.sdk.mediation.Latency;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeAdResourceLoader;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.nativead.NativeAdView;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.StaticNativeAd;

class MoPubNativeStaticMediationAdapter extends MoPubNativeMediationAdapter {

    /**
     * Builds the adapter from parsed server arguments; the base class does all the setup.
     */
    MoPubNativeStaticMediationAdapter(Args args, Context context, NativeMediationListener mediationListener,
                                      MediationLogger mediationLogger) {
        super(args, context, mediationListener, mediationLogger);
    }

    /**
     * Takes a ready MoPubNative, latency builder, resource loader and privacy icon directly and
     * hands them all to the base class.
     */
    MoPubNativeStaticMediationAdapter(MoPubNative mopubNative, NativeMediationListener listener,
                                      MediationLogger logger, Latency.Builder latencyBuilder,
                                      NativeAdResourceLoader resourceLoader, Drawable privacyIconDrawable) {
        super(mopubNative, listener, logger, latencyBuilder, resourceLoader, privacyIconDrawable);
    }

    @Override
    protected WrapperAd buildWrapper(BaseNativeAd ad) {
        // The cast succeeds only for StaticNativeAd; any other BaseNativeAd type throws
        // ClassCastException, which is exactly the case supports rejects.
        return new StaticWrapperAd((StaticNativeAd) ad);
    }

    @Override
    public boolean supports(BaseNativeAd baseNativeAd) {
        return baseNativeAd instanceof StaticNativeAd;
    }

    @Override
    public void renderAdView(View adView, BaseNativeAd baseNativeAd) {
        // Renders only when the view is the SDK's NativeAdView and adData has been set; the
        // baseNativeAd argument is not read, because content comes from adData. Otherwise only an
        // error is logged and the view is left as it was.
        if (adView instanceof NativeAdView && adData != null) {
            final NativeAdView nativeAdView = (NativeAdView) adView;
            nativeAdView.renderAdData(adData);
        } else {
            mediationLogger.error("[MoPub] nativeAd does not available for showing");
        }
    }

    @Override
    public int getUniqueId() {
        // A constant, so every instance of this adapter reports the same id.
        return 7;
    }

    /**
     * Read-only view of a StaticNativeAd; each getter returns the MoPub value as is, including
     * null, with no defaults or checks.
     */
    static final class StaticWrapperAd implements WrapperAd {

        private final StaticNativeAd ad;

        /**
         * Private, so wrappers are created only from code inside this file, such as buildWrapper.
         */
        private StaticWrapperAd(StaticNativeAd ad) {
            this.ad = ad;
        }

        @Override
        public final String getTitle() {
            return ad.getTitle();
        }

        @Override
        public final String getText() {
            return ad.getText();
        }

        @Override
        public final String getCallToAction() {
            return ad.getCallToAction();
        }

        @Override
        public final String getIconImageUrl() {
            return ad.getIconImageUrl();
        }

        @Override
        public final String getMainImageUrl() {
            return ad.getMainImageUrl();
        }

        @Override
        public final Double getStarRating() {
            // Returned boxed, so a null rating from MoPub reaches callers unchanged instead of
            // being unboxed to a number.
            return ad.getStarRating();
        }

        @Override
        public final String getPrivacyInformationIconImageUrl() {
            return ad.getPrivacyInformationIconImageUrl();
        }

        @Override
        public final String getPrivacyInformationIconClickThroughUrl() {
            return ad.getPrivacyInformationIconClickThroughUrl();
        }

    }

}
