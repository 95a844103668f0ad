/*
 * Backs a picture with a file from the app's assets. Both the raw stream and the placeholder
 * bitmap come from the asset name given at construction. A failed open is logged and returned as
 * null rather than thrown.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public final class AssetPicture extends AbstractPicture {
    private AssetManager assetManager;
    private String assetName;

	public AssetPicture(AssetManager assetManager, String assetName, String name, boolean canHide, int category, boolean isNew, boolean temporary) {
        super(name, canHide, category, isNew, temporary);
        this.assetManager = assetManager;
        this.assetName = assetName;
	}

    @Override
    public final InputStream openStream(Context context) {
        try {
            // Callers get null on an IOException, so they must check the stream before reading it.
            return assetManager.open(assetName);
        } catch (IOException e) {
            Log.e("AssetPicture", "Error while opening asset", e);
            return null;
        }
    }

    @Override
    public final Bitmap loadPlaceholder(Context context) {
        // Uses the same asset name that openStream opens, so the placeholder and the stream always
        // refer to one asset.
        return loadFromAsset(context, assetName);
    }

    public final String getAssetName() {
        return assetName;
    }
}
