package com.mobile.bizo.tattoolibrary;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;

/**
 * Stops the tutorial animation when its dialog goes away, then calls the given listener. The
 * frames are shared bitmaps and stay unrecycled.
 */
public class TutorialDismissListener implements DialogInterface.OnDismissListener {
	private final TutorialViews views;
	private final DialogInterface.OnDismissListener listener;

	public TutorialDismissListener(TutorialViews views, DialogInterface.OnDismissListener listener) {
		this.views = views;
		this.listener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The stop is skipped when the image holds a still drawable or no drawable.
		if (views.imageView.getDrawable() instanceof AnimationDrawable) {
			((AnimationDrawable) views.imageView.getDrawable()).stop();
		}
		// The wrapped listener is optional and gets the same dialog.
		if (listener != null) {
			listener.onDismiss(dialog);
		}
	}
}
