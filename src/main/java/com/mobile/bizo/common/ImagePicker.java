/*
 * Builds the intents for choosing an image and reads the chosen image's Uri back from the activity
 * result.
 */
package com.mobile.bizo.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

	/**
	 * The intents that let the user pick an image: the gallery and the content choosers.
	 */
	public static List<Intent> getPickImageIntents(Context context) {
		List<Intent> intents = new ArrayList<Intent>();
		// Gallery pick over the external images collection.
		intents.add(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
		Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
		getContent.setType("image/*");
		// The openable category limits the choices to content that can be opened as a stream.
		getContent.addCategory(Intent.CATEGORY_OPENABLE);
		intents.add(getContent);
		return intents;
	}

	/**
	 * The picked image's address, or null when nothing was picked.
	 */
	public static Uri getImageUriFromResult(Context context, int resultCode, Intent data) {
		// A cancelled pick or a result without data gives null, so callers must check before using
		// the Uri.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return null;
		}
		return data.getData();
	}
}
