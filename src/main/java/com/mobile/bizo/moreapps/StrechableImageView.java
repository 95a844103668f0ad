/*
 * Image view that fills the width it is given and derives its height from the drawable's aspect
 * ratio.
 */
package com.mobile.bizo.moreapps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Shows its image across the width it is given, at the height that keeps the image's aspect
 * ratio.
 */
public class StrechableImageView extends ImageView {

	public StrechableImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
		setAdjustViewBounds(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Width 300 and a 200x100 drawable give a height of 150; because the value is rounded
			// up, a fraction never shrinks the height.
			int height = (int) Math.ceil(width * (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
			setMeasuredDimension(width, height);
		} else {
			// Without a drawable, or with an unknown intrinsic size, normal measuring applies.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
