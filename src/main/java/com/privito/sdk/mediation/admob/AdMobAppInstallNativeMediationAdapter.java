/*
 * Adapts a Google Mobile Ads app-install native ad to the SDK's own native view. The base class's
 * loader is set up through forAdType, whose callback stores the loaded ad and then reports it to
 * the mediation listener. buildAdView later copies that stored ad's assets into an AdData and
 * renders it into the internal view. It then wraps the internal view's child views in a
 * NativeAppInstallAdView so the ad library can track them. invalidateAd runs the base cleanup and
 * then destroys the stored ad.
 */
package com.privito.sdk.mediation.admob;

import android.content.Context;
import android.widget.ImageView;

import com.privito.sdk.R;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.NativeMediationListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

import java.util.List;

class AdMobAppInstallNativeMediationAdapter extends AdMobNativeMediationAdapter {

    /**
     * Set only by the load callback and null until a load succeeds; while it is null, buildAdView
     * returns null.
     */
    private NativeAppInstallAd nativeAd;

    AdMobAppInstallNativeMediationAdapter(AdRequest request, NativeMediationListener listener, MediationLogger logger, AdLoader adLoader) {
        super(request, listener, logger, adLoader);
    }

    AdMobAppInstallNativeMediationAdapter(Args args, Context context, NativeMediationListener listener, MediationLogger logger) {
        super(args, context, listener, logger);
    }

    /**
     * Registers the app-install format on the loader builder and returns the chained builder. The
     * callback writes nativeAd before notifying the listener, so a listener that builds the view
     * on that notification finds the ad.
     */
    @Override
    protected AdLoader.Builder forAdType(AdLoader.Builder builder) {
        return builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                nativeAd = ad;
                mediationListener.onBannerLoaded();
            }
        });
    }

    /**
     * Returns null when no ad has loaded. Otherwise the internal view is filled first, and its
     * child views are bound to the wrapper before setNativeAd is called, so the ad library
     * registers those views.
     */
    @Override
    protected NativeAdView buildAdView(com.privito.sdk.nativead.NativeAdView internalView) {
        NativeAppInstallAdView adView = null;
        if (nativeAd != null) {
            // Headline, body and call-to-action are CharSequences converted to Strings; a null
            // value stays null instead of throwing.
            NativeAdData.AdData adData = new NativeAdData.AdData.Builder()
                    .setIcon(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                        @Override
                        public NativeAdData.AdData.Image.Builder set(NativeAdData.AdData.Image.Builder builder) {
                            // When the ad has no icon the builder is returned untouched, leaving
                            // both url and drawable unset.
                            NativeAd.Image image = nativeAd.getIcon();
                            if (image != null) {
                                builder.setUrl(image.getUri().toString())
                                        .setDrawable(image.getDrawable());
                            }
                            return builder;
                        }
                    })
                    .setImage(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                        @Override
                        public NativeAdData.AdData.Image.Builder set(NativeAdData.AdData.Image.Builder builder) {
                            // Only the first image of the ad is used; a null or empty list leaves
                            // the cover image unset.
                            List<NativeAd.Image> images = nativeAd.getImages();
                            if (images != null && !images.isEmpty()) {
                                NativeAd.Image image = images.get(0);
                                builder.setUrl(image.getUri().toString())
                                        .setDrawable(image.getDrawable());
                            }
                            return builder;
                        }
                    })
                    .setTitle(nativeAd.getHeadline() == null ? null : nativeAd.getHeadline().toString())
                    .setText(nativeAd.getBody() == null ? null : nativeAd.getBody().toString())
                    .setCallToAction(nativeAd.getCallToAction() == null ? null : nativeAd.getCallToAction().toString())
                    .setStarRating(new NativeAdData.Setter<NativeAdData.AdData.Rating.Builder>() {
                        @Override
                        public NativeAdData.AdData.Rating.Builder set(NativeAdData.AdData.Rating.Builder builder) {
                            // The star rating from the ad is handed straight to the rating
                            // builder.
                            return builder.setValue(nativeAd.getStarRating());
                        }
                    })
                    .build();
            // A placeholder drawable serves as the ad-choices view passed to renderAdData together
            // with the data.
            ImageView emptyAdChoices = new ImageView(internalView.getContext());
            emptyAdChoices.setImageResource(R.drawable.amp_admob_empty_ad_choice);
            internalView.renderAdData(adData, emptyAdChoices);

            // The wrapper is created in the internal view's context, and six asset views are
            // mapped: icon, cover image, headline, body, call to action and star rating.
            adView = new NativeAppInstallAdView(internalView.getContext());
            adView.setIconView(internalView.getIconView());
            adView.setImageView(internalView.getCoverImageView());
            adView.setHeadlineView(internalView.getTitleView());
            adView.setBodyView(internalView.getTextView());
            adView.setCallToActionView(internalView.getCallToActionView());
            adView.setStarRatingView(internalView.getStarRatingView());
            adView.setNativeAd(nativeAd);
        }
        return adView;
    }

    /**
     * Base cleanup runs first, and the stored ad is destroyed only if one was loaded.
     */
    @Override
    public void invalidateAd() {
        super.invalidateAd();
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    /**
     * Returns 1 for the app-install variant; the content variant returns 2, so the two adapters
     * have distinct ids.
     */
    @Override
    public int getUniqueId() {
        return 1;
    }
}
