/*
 * Supplies BitmapHelper with a stream over one raw resource; each call opens a fresh stream that
 * this class never closes.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.mobile.bizo.common.BitmapHelper;

import java.io.InputStream;

final class ResourceStreamObtainer implements BitmapHelper.BitmapStreamObtainer {
	private Context context;
	private Integer resId;

	ResourceStreamObtainer(Context c, Integer rId) {
		context = c;
		resId = rId;
	}

	@Override
	public InputStream openBitmapInputStream() {
		return context.getResources().openRawResource(resId);
	}
}
