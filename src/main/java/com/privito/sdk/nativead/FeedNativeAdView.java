/*
 * Inflates the feed native-ad layout and binds its views by resource ID to the NativeAdView slots,
 * including icon, media container, rating and a cover image sized by its own bounds. Callers reach
 * it through the static BUILDER.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privito.sdk.R;

@Keep
public class FeedNativeAdView extends NativeAdView {

    public static final Builder BUILDER = new Builder() {
        @Override
        public final NativeAdView createAdView(Context context, ViewGroup parent) {
            // BUILDER is typed as Builder, so createFeedAdView is reachable only through this
            // call.
            return createFeedAdView(context, parent);
        }

        public final FeedNativeAdView createFeedAdView(Context context, ViewGroup parent) {
            // Inflating with attachToRoot false gives the view params matching the parent without
            // adding it; the cast requires the layout's root to be a FeedNativeAdView.
            final FeedNativeAdView adView = (FeedNativeAdView) LayoutInflater.from(context)
                    .inflate(R.layout.amp_core_native_ad_feed, parent, false);
            adView.setIconView(R.id.native_ad_icon);
            adView.setMediaContainerView(R.id.native_ad_media_container);
            adView.setTextView(R.id.native_ad_text);
            adView.setTitleView(R.id.native_ad_title);
            adView.setCallToActionView(R.id.native_ad_call_to_action);
            adView.setStarRatingView(R.id.native_ad_star_rating);
            adView.setAdChoiceContainerView(R.id.native_ad_choices_container);
            adView.setAdChoiceIconView(R.id.native_ad_choices_icon);
            adView.setAdAttributionView(R.id.native_ad_attribution);
            final ImageView adImage = (ImageView) adView.findViewById(R.id.native_ad_image);
            // Adjusting bounds lets the cover image's height follow the picture's aspect ratio.
            adImage.setAdjustViewBounds(true);
            adView.setCoverImageView(adImage);
            return adView;
        }
    };

    public FeedNativeAdView(Context context) {
        super(context);
    }

    public FeedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
