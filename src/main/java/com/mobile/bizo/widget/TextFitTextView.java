/*
 * Each refit measures the usable area inside the compound padding and binary-searches for the
 * largest text size whose StaticLayout fits. It then applies that size itself or, with a
 * TextFitHelper, hands it to the helper, which applies one size to the group. Refits follow size
 * changes, text changes, a new maximum and the height-only switch. The fitting flag tells the
 * view's own size changes apart from outside ones, and a size set from outside becomes the new
 * maximum.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits the view (at most maxSize, in sp). A
 * TextFitHelper can give a group of these views one common size: the smallest they need.
 */
public class TextFitTextView extends TextView {

	/**
	 * The smallest size the search tries; text that does not fit even at 4 px still gets 4 px.
	 */
	private static final float MIN_SIZE_PX = 4f;

	private float maxSizePx;
	private boolean fitOnlyHeight;
	private TextFitHelper helper;
	/**
	 * The last computed size, -1 until the view has had a usable area.
	 */
	private float fittedSizePx = -1;
	private boolean fitting;

	public TextFitTextView(Context context) {
		super(context);
		init();
	}

	public TextFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The starting maximum is the text size from XML or the default, in px.
		maxSizePx = getTextSize();
	}

	/** The largest text size, in sp. */
	public void setMaxSize(float maxSize) {
		maxSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, maxSize, getResources().getDisplayMetrics());
		refit();
	}

	/** Fits the text to the height only: lines may be wrapped or cut at the width. */
	public void setFitOnlyHeight(boolean fitOnlyHeight) {
		this.fitOnlyHeight = fitOnlyHeight;
		refit();
	}

	void setHelper(TextFitHelper helper) {
		this.helper = helper;
	}

	float getMaxSizePx() {
		return maxSizePx;
	}

	/** The size this view needs by itself, or -1 before it has been measured. */
	float getFittedSizePx() {
		return fittedSizePx;
	}

	void applyTextSizePx(float sizePx) {
		// Changes under 0.01 px are skipped, so setting the same size again does not trigger a
		// relayout.
		if (Math.abs(getTextSize() - sizePx) > 0.01f) {
			// The flag stops the setTextSize override from taking this size as a new maximum.
			fitting = true;
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
			fitting = false;
		}
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		// An outside call sets the cap; e.g. setTextSize(SP, 20) at density 2 makes 40 px the
		// maximum, and the text is then fitted below it.
		if (!fitting) {
			maxSizePx = getTextSize();
			refit();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a real change triggers a refit, so a relayout at the same size costs no search.
		if (w != oldw || h != oldh) {
			refit();
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refit();
	}

	void refit() {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		// Before the first layout the area is 0, and fitting waits for onSizeChanged.
		if (width <= 0 || height <= 0) {
			return;
		}
		fittedSizePx = computeFittedSize(width, height);
		if (helper != null) {
			helper.onViewFitted(this);
		} else {
			applyTextSizePx(fittedSizePx);
		}
	}

	private float computeFittedSize(int width, int height) {
		CharSequence text = getText();
		if (text == null || text.length() == 0) {
			// Empty text needs no shrinking and reports the maximum.
			return maxSizePx;
		}
		// high is at least 4 px, even when the maximum is smaller.
		float low = MIN_SIZE_PX, high = Math.max(MIN_SIZE_PX, maxSizePx);
		if (fits(text, high, width, height)) {
			return high;
		}
		// binary search for the largest size that fits
		while (high - low > 0.5f) {
			// low always fits and high never does, and the loop stops once they are within 0.5 px;
			// e.g. a range of 4 to 40 px takes 7 halvings.
			float mid = (low + high) / 2f;
			if (fits(text, mid, width, height)) {
				low = mid;
			} else {
				high = mid;
			}
		}
		// low is the last size known to fit, so the result rounds down.
		return low;
	}

	private boolean fits(CharSequence text, float sizePx, int width, int height) {
		// A copy of the paint is used, so testing sizes never changes the view's own paint.
		TextPaint paint = new TextPaint(getPaint());
		paint.setTextSize(sizePx);
		// The layout is at least as wide as the longest word. If that word is wider than the view,
		// this size fails below, so words are not broken mid-word.
		int layoutWidth = fitOnlyHeight ? width : Math.max(width, (int) Math.ceil(widestWord(text, paint)));
		StaticLayout layout = new StaticLayout(text, paint, layoutWidth, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), false);
		int maxLines = getMaxLines();
		// A max-lines limit is also a condition for fitting.
		if (maxLines > 0 && layout.getLineCount() > maxLines) {
			return false;
		}
		if (!fitOnlyHeight && layoutWidth > width) {
			return false;
		}
		return layout.getHeight() <= height;
	}

	private static float widestWord(CharSequence text, TextPaint paint) {
		float widest = 0;
		// Splits on runs of whitespace; e.g. in "a longword" the width of longword decides.
		for (String word : text.toString().split("\\s+")) {
			widest = Math.max(widest, paint.measureText(word));
		}
		return widest;
	}
}
