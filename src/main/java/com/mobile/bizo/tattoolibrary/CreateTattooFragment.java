/*
 * The host activity supplies images through setImages and gets the confirmed result or any error
 * through the callback it must implement. Images may arrive before or after the view exists.
 * Whichever of setImages or onCreateView comes second calls showImages. showImages builds the
 * filter once per image pair, applies the seek bar level and gives the bitmaps to the view. The
 * filter is released when new images arrive and on destroy.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.mobile.bizo.memePhoto.R;

/**
 * Makes a tattoo from a photo: the photo is turned into a mask by the app's filter at a threshold
 * the user picks, the user frames the tattoo with CreateTattooView and confirms.
 */
public class CreateTattooFragment extends Fragment {
	/**
	 * Seek bar position out of 100, passed to the filter as 0.5.
	 */
	private static final int DEFAULT_LEVEL = 50;

	public interface OnCreateTattooActionSelectedCallback {
		void onTattooConfirmed(Bitmap image, Bitmap mask, RectF normalizedTattooBounds);

		void onError(Exception e);
	}

	private OnCreateTattooActionSelectedCallback callback;
	private Bitmap image;
	private Bitmap mask;
	private boolean recycleImage;
	private RenderScriptFilter filter;
	private CreateTattooView createView;
	private SeekBar levelBar;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the callback fails at attach time, with a message
			// naming it.
			callback = (OnCreateTattooActionSelectedCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnCreateTattooActionSelectedCallback");
		}
	}

	/**
	 * @param recycleImage the fragment recycles image once it is done with it
	 */
	public void setImages(Bitmap image, Bitmap mask, boolean recycleImage) {
		// The old filter was built for the previous pair, so it is released before the new images
		// are stored.
		releaseFilter();
		this.image = image;
		this.mask = mask;
		this.recycleImage = recycleImage;
		if (createView != null) {
			showImages();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.create_tattoo, container, false);
		createView = (CreateTattooView) view.findViewById(R.id.create_tattoo_view);
		levelBar = (SeekBar) view.findViewById(R.id.create_tattoo_level);
		levelBar.setMax(100);
		// The progress is set before the listener is attached, so this initial value does not call
		// applyLevel. showImages applies it instead.
		levelBar.setProgress(DEFAULT_LEVEL);
		levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				applyLevel(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		view.findViewById(R.id.create_tattoo_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm does nothing until both bitmaps are present.
				if (image != null && mask != null) {
					callback.onTattooConfirmed(image, mask, createView.getSelectedOrgArea());
				}
			}
		});
		if (image != null) {
			showImages();
		}
		return view;
	}

	private void showImages() {
		try {
			if (filter == null) {
				// Built only when none exists, so recreating the view reuses the filter for the
				// same images. Any exception from building or applying it goes to
				// callback.onError.
				filter = ((TattooLibraryApp) getActivity().getApplication()).createWatermark(getActivity(), image, mask);
			}
			applyLevel(levelBar.getProgress());
			createView.setImages(image, mask);
		} catch (Exception e) {
			callback.onError(e);
		}
	}

	private void applyLevel(int progress) {
		if (filter != null) {
			// Maps the 0 to 100 progress onto 0 to 1. Example: progress 50 gives 0.5.
			filter.applyFilter(progress / 100f);
			createView.invalidate();
		}
	}

	private void releaseFilter() {
		if (filter != null) {
			filter.release();
			filter = null;
		}
	}

	@Override
	public void onDestroy() {
		releaseFilter();
		// Only image is recycled, and only when setImages said the fragment owns it. mask is never
		// recycled here.
		if (recycleImage && image != null) {
			image.recycle();
		}
		image = null;
		mask = null;
		super.onDestroy();
	}
}
