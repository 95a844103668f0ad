/*
 * Serves its picture from the drawable resource given at construction, both as the raw stream and
 * as the placeholder, and uses the label as its key.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.InputStream;

/**
 * The "create your own tattoo" cell of a category: a drawable with a label over it. Choosing it
 * opens a photo source chooser instead of applying a picture.
 */
public class DefaultTextItem extends AbstractPicture {

	private int drawableId;

	public DefaultTextItem(int drawableId, String name, String label) {
		super(name, true, 0, false, false);
		this.drawableId = drawableId;
		// The label, not the name, becomes the key.
		setKey(label);
	}

	@Override
	public final InputStream openStream(Context context) {
		try {
			// Gives the resource's raw bytes. A missing id is logged and gives null, which callers
			// must handle.
			return context.getResources().openRawResource(drawableId);
		} catch (Resources.NotFoundException e) {
			Log.e("DefaultTextItem", "Error while opening resource", e);
			return null;
		}
	}

	@Override
	public final Bitmap loadPlaceholder(Context context) {
		// The placeholder comes from the same resource as the stream.
		return loadFromResource(context, drawableId);
	}
}
