/*
 * Builds a square grid cell ad: BUILDER inflates the grid layout, binds a reduced set of views (no
 * icon, text or rating) and, when a parent is given, sizes the cell from it. onMeasure then forces
 * the view and its children square, also measuring the VAST player nested inside the media
 * container.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.privito.sdk.R;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.vast.widget.NativeVastView;

@Keep
public class GridNativeAdView extends NativeAdView {

    /**
     * Lower bound for the cell side; converted to pixels with the screen density.
     */
    public static final int MIN_CELL_SIZE_IN_DP = 160;

    public static final Builder BUILDER = new Builder() {
        @Override
        public final NativeAdView createAdView(Context context, ViewGroup parent) {
            return createGridAdView(context, parent);
        }

        public final GridNativeAdView createGridAdView(Context context, ViewGroup parent) {
            final GridNativeAdView adView = (GridNativeAdView) LayoutInflater.from(context)
                    .inflate(R.layout.amp_core_native_ad_grid, parent, false);
            adView.setMediaContainerView(R.id.native_ad_media_container);
            adView.setTitleView(R.id.native_ad_title);
            adView.setCallToActionView(R.id.native_ad_call_to_action);
            adView.setAdChoiceContainerView(R.id.native_ad_choices_container);
            adView.setAdChoiceIconView(R.id.native_ad_choices_icon);
            adView.setAdAttributionView(R.id.native_ad_attribution);
            final ImageView adImage = (ImageView) adView.findViewById(R.id.native_ad_image);
            // Bounds are not adjusted, so the image fills the fixed square cell instead of
            // following its aspect ratio.
            adImage.setAdjustViewBounds(false);
            adView.setCoverImageView(adImage);

            // With a null parent, as NativeAdConfig.create supplies, no layout params are set
            // here.
            if (parent != null) {
                final float density = parent.getResources().getDisplayMetrics().density;
                // Half the parent's shorter side, clamped below to the minimum: for a 600x1000 px
                // parent at density 2, size = 300 and minSize = 320, so the cell becomes 320x320;
                // an unmeasured parent gives 0 and also ends at the minimum.
                int size = Math.min(parent.getMeasuredWidth(), parent.getMeasuredHeight()) / 2;
                int minSize = (int) (MIN_CELL_SIZE_IN_DP * density);
                if (size < minSize) {
                    Logger.warn("Your grid cell is too small for this template. Size will be set to minimal appropriate.");
                    size = minSize;
                }
                // RelativeLayout params are used whatever the parent's layout type.
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
                adView.setLayoutParams(params);
            }

            return adView;
        }
    };

    public GridNativeAdView(Context context) {
        super(context);
    }

    public GridNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // The larger spec size wins, e.g. 300 wide by 200 high gives a 300x300 square.
        final int size = width > height ? width : height;
        // A zero size, such as an unconstrained spec, falls back to normal measuring.
        if (size > 0) {
            // Writing the square back into the layout params keeps later layout passes at the same
            // size.
            getLayoutParams().height = size;
            getLayoutParams().width = size;
            setMeasuredDimension(size, size);
            final int sizeSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            measureChildrenWithSpec(sizeSpec);
            super.onMeasure(sizeSpec, sizeSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Measures each direct child with the exact square spec, then the VAST view separately because
     * it sits deeper inside the media container rather than directly in this view.
     */
    private void measureChildrenWithSpec(int sizeSpec) {
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            child.measure(sizeSpec, sizeSpec);
        }
        final ViewGroup mediaView = getMediaContainerView();
        if (mediaView != null) {
            final NativeVastView vastView = (NativeVastView) mediaView.findViewById(R.id.amp_vast_native_view);
            if (vastView != null) {
                vastView.measure(sizeSpec, sizeSpec);
            }
        }
    }

}
