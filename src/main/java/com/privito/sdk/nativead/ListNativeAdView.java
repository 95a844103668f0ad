/*
 * Inflates the list-row native-ad layout and binds icon, text, title, call to action, rating and
 * ad-choices views by resource ID. Unlike the feed and grid builders it sets no media container or
 * cover image.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.privito.sdk.R;

@Keep
public class ListNativeAdView extends NativeAdView {

    public static final Builder BUILDER = new Builder() {
        @Override
        public final NativeAdView createAdView(Context context, ViewGroup parent) {
            // The typed helper is reachable only here, since BUILDER is declared as Builder.
            return createListAdView(context, parent);
        }

        public final ListNativeAdView createListAdView(Context context, ViewGroup parent) {
            // The layout root must be a ListNativeAdView for the cast to succeed; attachToRoot
            // false leaves it unattached.
            final ListNativeAdView adView = (ListNativeAdView) LayoutInflater.from(context)
                    .inflate(R.layout.amp_core_native_ad_list, parent, false);
            adView.setIconView(R.id.native_ad_icon);
            adView.setTextView(R.id.native_ad_text);
            adView.setTitleView(R.id.native_ad_title);
            adView.setCallToActionView(R.id.native_ad_call_to_action);
            adView.setStarRatingView(R.id.native_ad_star_rating);
            adView.setAdChoiceContainerView(R.id.native_ad_choices_container);
            adView.setAdChoiceIconView(R.id.native_ad_choices_icon);
            adView.setAdAttributionView(R.id.native_ad_attribution);
            return adView;
        }
    };

    public ListNativeAdView(Context context) {
        super(context);
    }

    public ListNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
