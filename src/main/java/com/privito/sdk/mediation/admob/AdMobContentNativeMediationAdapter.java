/*
 * Adapts a Google Mobile Ads content native ad to the SDK's native view. The adapter registers
 * itself as the content-ad listener on the base class's loader builder, so onContentAdLoaded
 * stores the ad and reports the load. buildAdView then renders the stored ad's assets through the
 * internal view and binds four of its child views to a NativeContentAdView. invalidateAd runs the
 * base cleanup and then destroys the stored ad.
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
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;

class AdMobContentNativeMediationAdapter extends AdMobNativeMediationAdapter implements NativeContentAd.OnContentAdLoadedListener {

    /**
     * Null until onContentAdLoaded runs, and replaced by each later loaded ad.
     */
    private NativeContentAd nativeAd;

    AdMobContentNativeMediationAdapter(AdRequest request, NativeMediationListener listener, MediationLogger logger, AdLoader adLoader) {
        super(request, listener, logger, adLoader);
    }

    AdMobContentNativeMediationAdapter(Args args, Context context, NativeMediationListener listener, MediationLogger logger) {
        super(args, context, listener, logger);
    }

    /**
     * This adapter itself is passed as the content-ad listener, so loads arrive at
     * onContentAdLoaded.
     */
    @Override
    protected AdLoader.Builder forAdType(AdLoader.Builder builder) {
        return builder.forContentAd(this);
    }

    /**
     * Returns null before any load. The content ad's logo fills the icon slot, and no star rating
     * is set for this format.
     */
    @Override
    protected NativeAdView buildAdView(com.privito.sdk.nativead.NativeAdView internalView) {
        NativeContentAdView adView = null;
        if (nativeAd != null) {
            NativeAdData.AdData adData = new NativeAdData.AdData.Builder()
                    .setIcon(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                        @Override
                        public NativeAdData.AdData.Image.Builder set(NativeAdData.AdData.Image.Builder builder) {
                            // The logo, if present, becomes the icon; without one the icon builder
                            // is returned empty.
                            NativeAd.Image image = nativeAd.getLogo();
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
                            // Takes only the first image; a null or empty list leaves the cover
                            // image unset.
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
                    .build();
            // A placeholder image is passed as the ad-choices view when rendering.
            ImageView emptyAdChoices = new ImageView(internalView.getContext());
            emptyAdChoices.setImageResource(R.drawable.amp_admob_empty_ad_choice);
            internalView.renderAdData(adData, emptyAdChoices);

            // Image, headline, body and call-to-action views are bound before setNativeAd so the
            // ad library tracks them.
            adView = new NativeContentAdView(internalView.getContext());
            adView.setImageView(internalView.getCoverImageView());
            adView.setHeadlineView(internalView.getTitleView());
            adView.setBodyView(internalView.getTextView());
            adView.setCallToActionView(internalView.getCallToActionView());
            adView.setNativeAd(nativeAd);
        }
        return adView;
    }

    /**
     * Base cleanup runs before the stored ad, if any, is destroyed.
     */
    @Override
    public void invalidateAd() {
        super.invalidateAd();
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    /**
     * Stores the ad before notifying, so a listener that builds the view right away finds it.
     */
    @Override
    public void onContentAdLoaded(NativeContentAd ad) {
        nativeAd = ad;
        mediationListener.onBannerLoaded();
    }

    /**
     * Id 2 distinguishes this adapter from the app-install adapter's 1.
     */
    @Override
    public int getUniqueId() {
        return 2;
    }
}
