/*
 * Keeps references to the part views a subclass registers, by id or directly, and binds one ad's
 * data into them. renderAdData sets texts and images and hides parts with no data. It scales the
 * rating and places an ad-choice view and a media view into their containers. It also records the
 * media view, so getClickableViews can report the visible parts, and the media view when allowed,
 * as click targets. Parts must be registered before setAttributes and renderAdData, since both
 * touch only parts already set.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privito.sdk.mediation.NativeAdData;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that shows a native ad: subclasses give the layout and register its parts (title, text,
 * icon, cover image, rating, call to action, ad-choice, attribution, media container);
 * renderAdData binds an ad's data into the registered parts.
 */
public abstract class NativeAdView extends RelativeLayout {

    public interface Builder {
        /**
         * Creates the view an ad is rendered into, given the parent it will be placed in.
         */
        NativeAdView createAdView(Context context, ViewGroup parent);
    }

    /**
     * Colours the app gives the ad's views; null keeps the layout's own.
     */
    public static class Attributes {
        public final Integer backgroundColor;
        public final Integer textColor;

        public Attributes(Integer backgroundColor, Integer textColor) {
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
        }
    }

    /**
     * A network's own media view to put into the media container, and whether it takes clicks.
     */
    public static class MediaParams {
        public final View mediaView;
        public final boolean clickable;

        /**
         * Only the Builder creates these. A fresh Builder gives a null media view and clickable
         * false.
         */
        private MediaParams(View mediaView, boolean clickable) {
            this.mediaView = mediaView;
            this.clickable = clickable;
        }

        public static class Builder {
            private View mediaView;
            private boolean clickable;

            public Builder setMediaView(View mediaView) {
                this.mediaView = mediaView;
                return this;
            }

            public Builder setClickable(boolean clickable) {
                this.clickable = clickable;
                return this;
            }

            public MediaParams build() {
                return new MediaParams(mediaView, clickable);
            }
        }
    }

    private ImageView iconView;
    private ImageView coverImageView;
    private ViewGroup mediaContainerView;
    private TextView textView;
    private TextView titleView;
    private TextView callToActionView;
    private RatingBar starRatingView;
    private ViewGroup adChoiceContainerView;
    private ImageView adChoiceIconView;
    private TextView adAttributionView;
    private View mediaView;
    private boolean mediaClickable;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAttributes(Attributes attributes) {
        if (attributes == null) {
            return;
        }
        if (attributes.backgroundColor != null) {
            setBackgroundColor(attributes.backgroundColor);
        }
        if (attributes.textColor != null) {
            // Only the text parts registered when this runs are coloured. Images and the rating
            // are never touched.
            for (TextView view : new TextView[]{titleView, textView, callToActionView, adAttributionView}) {
                if (view != null) {
                    view.setTextColor(attributes.textColor);
                }
            }
        }
    }

    /* Parts */

    public void setIconView(int id) {
        // The view is searched for in this view's own tree. An id that is not there sets the part
        // to null, and a view of the wrong type throws ClassCastException.
        setIconView((ImageView) findViewById(id));
    }

    public void setIconView(ImageView view) {
        iconView = view;
    }

    public void setCoverImageView(ImageView view) {
        coverImageView = view;
    }

    public void setMediaContainerView(int id) {
        setMediaContainerView((ViewGroup) findViewById(id));
    }

    public void setMediaContainerView(ViewGroup view) {
        mediaContainerView = view;
    }

    public void setTextView(int id) {
        setTextView((TextView) findViewById(id));
    }

    public void setTextView(TextView view) {
        textView = view;
    }

    public void setTitleView(int id) {
        setTitleView((TextView) findViewById(id));
    }

    public void setTitleView(TextView view) {
        titleView = view;
    }

    public void setCallToActionView(int id) {
        setCallToActionView((TextView) findViewById(id));
    }

    public void setCallToActionView(TextView view) {
        callToActionView = view;
    }

    public void setStarRatingView(int id) {
        setStarRatingView((RatingBar) findViewById(id));
    }

    public void setStarRatingView(RatingBar view) {
        starRatingView = view;
    }

    public void setAdChoiceContainerView(int id) {
        setAdChoiceContainerView((ViewGroup) findViewById(id));
    }

    public void setAdChoiceContainerView(ViewGroup view) {
        adChoiceContainerView = view;
    }

    public void setAdChoiceIconView(int id) {
        setAdChoiceIconView((ImageView) findViewById(id));
    }

    public void setAdChoiceIconView(ImageView view) {
        adChoiceIconView = view;
    }

    public void setAdAttributionView(int id) {
        setAdAttributionView((TextView) findViewById(id));
    }

    public void setAdAttributionView(TextView view) {
        adAttributionView = view;
    }

    public ImageView getIconView() {
        return iconView;
    }

    public ImageView getCoverImageView() {
        return coverImageView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getTextView() {
        return textView;
    }

    public TextView getCallToActionView() {
        return callToActionView;
    }

    public RatingBar getStarRatingView() {
        return starRatingView;
    }

    public ViewGroup getMediaContainerView() {
        return mediaContainerView;
    }

    /* Binding */

    public void renderAdData(NativeAdData.AdData adData) {
        // With no ad-choice view and no media view, the media container falls back to the cover
        // image.
        renderAdData(adData, null, (MediaParams) null);
    }

    public void renderAdData(NativeAdData.AdData adData, View adChoiceView) {
        renderAdData(adData, adChoiceView, (MediaParams) null);
    }

    public void renderAdData(NativeAdData.AdData adData, View adChoiceView, View mediaView) {
        // The media view is wrapped with clickable false, so it is never a click target. A null
        // media view acts like no media at all.
        renderAdData(adData, adChoiceView, new MediaParams.Builder().setMediaView(mediaView).build());
    }

    /**
     * Texts and images go into their parts, missing ones hide their part; a media view, if given,
     * takes the media container, otherwise the cover image is shown there.
     */
    public void renderAdData(NativeAdData.AdData adData, View adChoiceView, MediaParams mediaParams) {
        // adData must not be null, since its fields are read directly.
        bindText(titleView, adData.title);
        bindText(textView, adData.text);
        bindText(callToActionView, adData.callToAction);
        bindImage(iconView, adData.icon);
        bindImage(coverImageView, adData.image);
        if (starRatingView != null) {
            // A scale above 0 guards the division. A missing value or scale hides the rating.
            if (adData.starRating != null && adData.starRating.value != null && adData.starRating.scale > 0) {
                // The rating is rescaled to the bar's star count. A value of 4.5 on scale 5 with 5
                // stars gives 4.5, and 8 on scale 10 with 5 stars gives 4.0.
                starRatingView.setRating((float) (adData.starRating.value * starRatingView.getNumStars() / adData.starRating.scale));
                starRatingView.setVisibility(VISIBLE);
            } else {
                starRatingView.setVisibility(GONE);
            }
        }
        if (adChoiceContainerView != null) {
            // A network's own ad-choice view replaces the container's contents, unless it is the
            // registered icon view itself. Otherwise the data's icon goes into the icon view.
            if (adChoiceView != null && adChoiceView != adChoiceIconView) {
                adChoiceContainerView.removeAllViews();
                // The view is detached first, since addView throws IllegalStateException for a
                // child that already has a parent.
                detach(adChoiceView);
                adChoiceContainerView.addView(adChoiceView);
                adChoiceContainerView.setVisibility(VISIBLE);
            } else if (adData.adChoice != null) {
                bindImage(adChoiceIconView, adData.adChoice.icon);
                adChoiceContainerView.setVisibility(VISIBLE);
            } else {
                adChoiceContainerView.setVisibility(GONE);
            }
        }
        if (adAttributionView != null) {
            // A registered attribution view is always shown, whatever the data holds.
            adAttributionView.setVisibility(VISIBLE);
        }
        // Replaced on every render. A null MediaParams leaves no media view and no media click
        // target.
        mediaView = mediaParams == null ? null : mediaParams.mediaView;
        mediaClickable = mediaParams != null && mediaParams.clickable;
        if (mediaContainerView != null) {
            // Cleared on every render, so a previous ad's media does not remain. A cover image
            // that sat in this container is removed by this too.
            mediaContainerView.removeAllViews();
            if (mediaView != null) {
                detach(mediaView);
                mediaContainerView.addView(mediaView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (coverImageView != null && coverImageView.getParent() == null) {
                mediaContainerView.addView(coverImageView);
            }
        }
    }

    /**
     * The shown parts a click on which opens the ad.
     */
    public List<View> getClickableViews() {
        final List<View> views = new ArrayList<>();
        // Visibility comes from the last render. Before any render, parts keep their layout
        // visibility. The ad-choice and attribution views are never listed.
        for (View view : new View[]{titleView, textView, callToActionView, iconView, coverImageView, starRatingView}) {
            if (view != null && view.getVisibility() == VISIBLE) {
                views.add(view);
            }
        }
        // The media view is listed only when its MediaParams said clickable.
        if (mediaView != null && mediaClickable) {
            views.add(mediaView);
        }
        return views;
    }

    public void dump(Printer printer, String prefix) {
        // Writes one line holding the class name, the identity hash in hex, the size, whether the
        // view is shown, and whether it is attached to a window.
        printer.println(prefix + getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this))
                + " " + getWidth() + "x" + getHeight() + " shown=" + isShown() + " attached=" + (getWindowToken() != null));
    }

    private static void bindText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            // Only null hides the part. An empty string still shows it.
            view.setVisibility(text == null ? GONE : VISIBLE);
        }
    }

    private static void bindImage(ImageView view, NativeAdData.AdData.Image image) {
        if (view != null) {
            view.setImageDrawable(image == null ? null : image.drawable);
            // With no image, or an image without a drawable, the old drawable is cleared and the
            // part is hidden.
            view.setVisibility(image == null || image.drawable == null ? GONE : VISIBLE);
        }
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
