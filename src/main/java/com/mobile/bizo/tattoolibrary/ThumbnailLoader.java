/*
 * Decodes thumbnails from resources, assets or files through one shared path. That path checks a
 * static cache keyed by the source object, reads the image bounds, picks a power-of-two sample
 * size and then decodes the image. The cache and the target pixel count are static, so setting
 * them affects every loader; with no cache set, each call decodes again.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.mobile.bizo.common.BitmapHelper;

import java.io.File;
import java.io.IOException;

/**
 * Base class for thumbnail loaders. Decoded bitmaps are downsampled to the target
 * pixel count and kept in a shared cache when one is set.
 */
public abstract class ThumbnailLoader {
	private static BitmapLruCache cache;
	private static int maxPixels = 96 * 96 * 4;
	private static int targetPixels = 96 * 96 * 4;

	public static void setCache(BitmapLruCache cache) {
		ThumbnailLoader.cache = cache;
	}

	public static void setTargetPixels(int targetPixels) {
		ThumbnailLoader.targetPixels = targetPixels;
	}

	private String key;

	public final String getKey() {
		return key;
	}

	public final void setKey(String key) {
		this.key = key;
	}

	protected final Bitmap loadFromResource(Context context, final int resource) {
		return decodeThumbnail(context, Integer.valueOf(resource), new BitmapDecoder() {
			@Override
			public Bitmap decode(Context context, Object source, BitmapFactory.Options options) {
				return BitmapFactory.decodeResource(context.getResources(), (Integer) source, options);
			}
		});
	}

	protected final Bitmap loadFromAsset(Context context, final String assetPath) {
		return decodeThumbnail(context, assetPath, new BitmapDecoder() {
			@Override
			public Bitmap decode(Context context, Object source, BitmapFactory.Options options) throws IOException {
				return BitmapHelper.decodeAndClose(context.getAssets().open((String) source), options);
			}
		});
	}

	protected final Bitmap loadFromFile(Context context, final File file) {
		return decodeThumbnail(context, file, new BitmapDecoder() {
			@Override
			public Bitmap decode(Context context, Object source, BitmapFactory.Options options) {
				return BitmapFactory.decodeFile(((File) source).getAbsolutePath(), options);
			}
		});
	}

	private Bitmap decodeThumbnail(Context context, Object resource, BitmapDecoder decoder) {
		// A cached bitmap that has been recycled is treated as missing and decoded again.
		Bitmap bitmap = cache != null ? (Bitmap) cache.get(resource) : null;
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// With inJustDecodeBounds set, this pass only fills outWidth and outHeight.
				decoder.decode(context, resource, options);
				if (options.outWidth > 0 || options.outHeight > 0) {
					// Picks the smallest power of two whose square covers the pixel ratio, keeping
					// the result at about targetPixels or fewer. For example, a 768x768 image
					// against 36864 gives ratio 16, sqrt 4 and sample 4, for a 192x192 output.
					// Smaller images give a value below 1, which is clamped to 1.
					options.inSampleSize = Math.max(1, (int) Math.pow(2,
						Math.ceil(Math.log(Math.sqrt((float) (options.outWidth * options.outHeight) / targetPixels)) / Math.log(2))));
					// Turns off density scaling so resource decodes are not rescaled beyond the
					// sample size.
					options.inScaled = false;
				}
				options.inJustDecodeBounds = false;
				bitmap = decoder.decode(context, resource, options);
				if (cache != null && bitmap != null) {
					cache.put(resource, bitmap);
				}
			} catch (IOException e) {
				// An IO failure is logged and null is returned, with nothing cached.
				Log.e("Thumbnail", "Error while decoding thumbnail", e);
			}
		}
		return bitmap;
	}

	public abstract Bitmap loadPlaceholder(Context context);

	public interface BitmapDecoder {
		Bitmap decode(Context context, Object source, BitmapFactory.Options options) throws IOException;
	}
}
