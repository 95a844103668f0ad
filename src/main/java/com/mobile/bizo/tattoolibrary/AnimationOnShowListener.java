/*
 * Starts the tutorial image's frame animation when the dialog appears, but only if the image view
 * holds an AnimationDrawable; other drawables are left untouched.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;

final class AnimationOnShowListener implements DialogInterface.OnShowListener {
	private TutorialViews view;

	AnimationOnShowListener(TutorialViews v) {
		view = v;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		if (view.imageView.getDrawable() instanceof AnimationDrawable) {
			((AnimationDrawable) view.imageView.getDrawable()).start();
		}
	}
}
