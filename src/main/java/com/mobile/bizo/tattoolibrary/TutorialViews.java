/*
 * Holds final references to one tutorial window's views, set once in the constructor so callers
 * need not look them up again.
 */
package com.mobile.bizo.tattoolibrary;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mobile.bizo.widget.TextFitTextView;

/**
 * The views of one tutorial window (layout tutorial_generic).
 */
public class TutorialViews {
	public final RelativeLayout layout;
	public final TutorialWindowImageView window;
	/**
	 * TutorialDismissListener stops the animation shown in this image.
	 */
	public final ImageView imageView;
	public final TextFitTextView text0;
	public final TextFitTextView text1;

	public TutorialViews(RelativeLayout layout, TutorialWindowImageView window, ImageView imageView, TextFitTextView text0,
			TextFitTextView text1) {
		this.layout = layout;
		this.window = window;
		this.imageView = imageView;
		this.text0 = text0;
		this.text1 = text1;
	}
}
