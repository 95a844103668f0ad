/*
 * Extends the fitted text view with an optional bitmap drawn under the text, and with padding
 * recomputed from fractions whenever the size changes. setIcon and setRelPadding store the
 * fractions. onSizeChanged turns the padding into pixels before the parent refits the text. onDraw
 * maps the icon into the inset rectangle with a matrix, then draws the text over it.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * A fitted-text button that can draw an icon. The icon's place and the text's padding are given
 * as fractions of the button's size, so they scale with it.
 */
public class TextFitButton extends TextFitTextView {

	private Bitmap icon;
	private RectF relIconInsets;
	private Matrix.ScaleToFit iconScale = Matrix.ScaleToFit.CENTER;
	private RelativePadding relPadding;
	private final Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final Matrix iconMatrix = new Matrix();

	public TextFitButton(Context context) {
		super(context);
	}

	public TextFitButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextFitButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param relIconInsets the icon's distance from the left, top, right and bottom edge, as
	 * fractions of the button's width and height
	 */
	public void setIcon(Bitmap icon, RectF relIconInsets, Matrix.ScaleToFit scale) {
		this.icon = icon;
		// The insets are copied, so later changes to the caller's RectF do not move the icon.
		this.relIconInsets = new RectF(relIconInsets);
		this.iconScale = scale;
		invalidate();
	}

	public void clearIcon(boolean recycle) {
		// With recycle false the bitmap is only dropped, which suits callers still using it
		// elsewhere.
		if (recycle && icon != null && !icon.isRecycled()) {
			icon.recycle();
		}
		icon = null;
		invalidate();
	}

	public void setRelPadding(RelativePadding relPadding) {
		this.relPadding = relPadding;
		applyRelPadding(getWidth(), getHeight());
	}

	private void applyRelPadding(int w, int h) {
		// Before layout the size is 0, so the padding waits for onSizeChanged; e.g. top 0.2 on a
		// 50 px tall button gives 10 px.
		if (relPadding != null && w > 0 && h > 0) {
			setPadding((int) (relPadding.left * w), (int) (relPadding.top * h),
					(int) (relPadding.right * w), (int) (relPadding.bottom * h));
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The padding is set before super.onSizeChanged, so the text refit there measures against
		// the new padding.
		applyRelPadding(w, h);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (icon != null && !icon.isRecycled() && relIconInsets != null) {
			int w = getWidth(), h = getHeight();
			// Each inset counts from its own edge; e.g. all four at 0.25 on a 100 x 40 button give
			// the rectangle from 25,10 to 75,30.
			RectF dst = new RectF(relIconInsets.left * w, relIconInsets.top * h,
					w - relIconInsets.right * w, h - relIconInsets.bottom * h);
			// Insets that add up to 1 or more on an axis leave an empty rectangle, and no icon is
			// drawn.
			if (dst.width() > 0 && dst.height() > 0) {
				iconMatrix.setRectToRect(new RectF(0, 0, icon.getWidth(), icon.getHeight()), dst, iconScale);
				canvas.drawBitmap(icon, iconMatrix, iconPaint);
			}
		}
		// super draws after the icon, so the text lies on top of it.
		super.onDraw(canvas);
	}
}
