/*
 * A DialogFragment listing two photo sources that passes the tapped one to its host activity.
 * onAttach casts the activity to OnPhotoSourceChosenCallback, so the host must implement it. The
 * item listener then maps the tapped row index to one of the two callback methods.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.mobile.bizo.memePhoto.R;

/**
 * Asks where the photo comes from: the gallery or the camera. The host activity gets the choice.
 */
public class MenuSourceDialog extends DialogFragment {

	public interface OnPhotoSourceChosenCallback {
		void onGallerySelected(MenuSourceDialog dialog);

		void onCameraSelected(MenuSourceDialog dialog);
	}

	private OnPhotoSourceChosenCallback callback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			callback = (OnPhotoSourceChosenCallback) activity;
		} catch (ClassCastException e) {
			// The new exception names the activity, so a host of the wrong type fails at attach
			// time and not on the first tap.
			throw new ClassCastException(activity.toString() + " must implement OnPhotoSourceChosenCallback");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] sources = new String[] { getString(R.string.menu_source_gallery), getString(R.string.menu_source_camera) };
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.menu_source_title)
				.setItems(sources, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Row 0 is the gallery, matching the order of the sources array; any other
						// index is taken as the camera.
						if (which == 0) {
							callback.onGallerySelected(MenuSourceDialog.this);
						} else {
							callback.onCameraSelected(MenuSourceDialog.this);
						}
					}
				}).create();
	}
}
