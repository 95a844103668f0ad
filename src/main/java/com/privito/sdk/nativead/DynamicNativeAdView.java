package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.privito.sdk.banner.LayoutTemplate;
import com.privito.sdk.binding.ViewName;
import com.privito.sdk.logger.Logger;

/**
 * DynamicNativeAdView creates its layout in this way:
 * <ol>
 * <li>gets {@link LayoutTemplate}</li>
 * <li>searches views with IDs presented in {@link TemplateViews} (logs error if the template view can't be created)</li>
 * <li>moves the children of the created {@link NativeAdView} into itself and sets found views</li>
 * </ol>
 */
@Keep
public class DynamicNativeAdView extends NativeAdView {

    /**
     * Passes the parent through so that inflate can build the template against it.
     */
    public static final Builder BUILDER = new Builder() {
        @Override
        public final NativeAdView createAdView(Context context, ViewGroup parent) {
            return new DynamicNativeAdView(context, parent);
        }
    };

    static class TemplateViews {
        @ViewName(value = "native_ad_icon")
        public ImageView icon;
        @ViewName(value = "native_ad_media_container")
        public ViewGroup mediaContainer;
        @ViewName(value = "native_ad_image")
        public ImageView coverImage;
        @ViewName(value = "native_ad_text")
        public TextView text;
        @ViewName(value = "native_ad_title")
        public TextView title;
        @ViewName(value = "native_ad_call_to_action")
        public TextView callToAction;
        @ViewName(value = "native_ad_star_rating")
        public RatingBar starRating;
        @ViewName(value = "native_ad_choices_container")
        public ViewGroup adChoiceContainer;
        @ViewName(value = "native_ad_choices_icon")
        public ImageView adChoiceIcon;
        @ViewName(value = "native_ad_attribution")
        public TextView attribution;

        public TemplateViews() {
        }
    }

    private ViewGroup parent;

    public DynamicNativeAdView(Context context) {
        super(context);
    }

    public DynamicNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DynamicNativeAdView(Context context, ViewGroup parent) {
        super(context);
        this.parent = parent;
    }

    /**
     * Adopts the template's layout params and children, then binds the found views. If the created
     * view is not a NativeAdView tagged with TemplateViews, nothing is changed and only an error
     * is logged.
     */
    public void inflate(Context context, LayoutTemplate template) {
        final View view = template.createView(context, parent, TemplateViews.class);
        if (view instanceof NativeAdView && view.getTag() instanceof TemplateViews) {
            NativeAdView nativeAdView = (NativeAdView) view;
            // A view already placed in its parent keeps the parent's params (another params type
            // breaks the parent's layout); only an unplaced view takes the template's.
            if (getLayoutParams() == null) {
                setLayoutParams(nativeAdView.getLayoutParams());
            }
            // The child count is read once before the loop, so it runs exactly that many times
            // while children are moved out.
            for (int i = 0, len = nativeAdView.getChildCount(); i < len; i++) {
                // each removal shifts the remaining children down, so always take the first one
                final View childView = nativeAdView.getChildAt(0);
                // A null child is skipped, but the iteration still counts toward len.
                if (childView != null) {
                    nativeAdView.removeView(childView);
                    addView(childView);
                }
            }
            final TemplateViews items = (TemplateViews) view.getTag();
            setIconView(items.icon);
            setMediaContainerView(items.mediaContainer);
            setCoverImageView(items.coverImage);
            setTextView(items.text);
            setTitleView(items.title);
            setCallToActionView(items.callToAction);
            setStarRatingView(items.starRating);
            setAdChoiceContainerView(items.adChoiceContainer);
            setAdChoiceIconView(items.adChoiceIcon);
            setAdAttributionView(items.attribution);
        } else {
            Logger.error("Fail to create DynamicNativeView");
        }
    }

}
