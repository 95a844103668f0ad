/*
 * Each TextFitTextView added gets this helper, and on every refit it reports back through
 * onViewFitted instead of setting its own size. onViewFitted takes the smallest positive fitted
 * size in the group, capped by maxSizePx. It stores that size as commonSizePx and applies it to
 * every view. Plain TextViews added later get the stored size at once.
 */
package com.mobile.bizo.widget;

import android.util.TypedValue;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives a group of text views one common text size: the smallest that the text of every
 * TextFitTextView in the group needs to fit. Plain TextViews in the group get that size.
 */
public class TextFitHelper {

	private final List<TextView> views = new ArrayList<TextView>();
	/**
	 * Float.MAX_VALUE means there is no cap until reset is called.
	 */
	private float maxSizePx = Float.MAX_VALUE;
	/**
	 * Stays -1 until the first fitting, and a plain view added before then keeps its own size.
	 */
	private float commonSizePx = -1;

	public void addTextView(TextView view) {
		if (view == null) {
			return;
		}
		// Adding a view again keeps a single entry, but the view is still refitted or resized.
		if (!views.contains(view)) {
			views.add(view);
		}
		if (view instanceof TextFitTextView) {
			((TextFitTextView) view).setHelper(this);
			((TextFitTextView) view).refit();
		} else if (commonSizePx > 0) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, commonSizePx);
		}
	}

	public void addTextViews(TextView... views) {
		for (TextView view : views) {
			addTextView(view);
		}
	}

	public void addViews(TextView... views) {
		addTextViews(views);
	}

	/** Puts a (possibly recycled) view into the group and gives it the group's size. */
	public void applyStyle(TextView view) {
		addTextView(view);
	}

	public void setupTextView(TextView view) {
		addTextView(view);
	}

	public void fit(TextView view) {
		addTextView(view);
	}

	/** Starts the fitting again with the given largest size (sp), e.g. before the texts change. */
	public void reset(float maxSize) {
		commonSizePx = -1;
		if (!views.isEmpty()) {
			// The sp value is converted with the first view's display metrics; with no views yet,
			// it is kept as given.
			maxSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, maxSize,
					views.get(0).getResources().getDisplayMetrics());
		} else {
			maxSizePx = maxSize;
		}
		for (TextView view : views) {
			if (view instanceof TextFitTextView) {
				((TextFitTextView) view).setMaxSize(maxSize);
			}
		}
	}

	void onViewFitted(TextFitTextView fitted) {
		float size = maxSizePx;
		for (TextView view : views) {
			if (view instanceof TextFitTextView) {
				float needed = ((TextFitTextView) view).getFittedSizePx();
				// Views that have not been measured report -1 and are skipped, so they do not pull
				// the size down.
				if (needed > 0) {
					size = Math.min(size, needed);
				}
			}
		}
		// The size stays MAX_VALUE only when there is no cap and no view has a size, and then
		// nothing changes. E.g. with fitted sizes of 30 and 24 px and a cap of 28 px, every view
		// gets 24 px.
		if (size == Float.MAX_VALUE) {
			return;
		}
		commonSizePx = size;
		for (TextView view : views) {
			// applyTextSizePx bypasses the view's own setTextSize override, which would otherwise
			// treat the size as a new maximum and refit again.
			if (view instanceof TextFitTextView) {
				((TextFitTextView) view).applyTextSizePx(size);
			} else {
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
		}
	}
}
