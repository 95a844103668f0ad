/*
 * loadAsync queues jobs on a single background thread, so loads run one at a time in request
 * order. Each job checks that its listener is still active, reads the file's bounds, decodes a
 * sampled bitmap, caches it under its File and reports it. get reads the cache directly; LruCache
 * synchronizes its own operations.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads photo thumbnails from files on a background thread into a memory cache limited in bytes.
 */
public class BitmapLoader {
	public interface SampleSizeCalculator {
		int calculateSampleSize(int width, int height);
	}

	public interface LoadListener {
		/**
		 * False once the result is no longer wanted; the load is then skipped.
		 */
		boolean isActive();

		void onLoaded(Bitmap bitmap);
	}

	protected Context context;
	/**
	 * Keyed by the File that was loaded, so get(file) finds a bitmap after loadAsync on an equal
	 * File.
	 */
	private final LruCache<Object, Bitmap> cache;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private SampleSizeCalculator sampleSizer;

	public BitmapLoader(Context context, int maxBytes) {
		this.context = context.getApplicationContext();
		this.cache = new LruCache<Object, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(Object key, Bitmap value) {
				// Size in bytes. Example: a 200x100 ARGB_8888 bitmap has 800 bytes per row, so it
				// counts 80000 bytes against maxBytes.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public void setSampleSizer(SampleSizeCalculator sampleSizer) {
		this.sampleSizer = sampleSizer;
	}

	public Bitmap get(File file) {
		return cache.get(file);
	}

	protected void put(Object key, Bitmap bitmap) {
		cache.put(key, bitmap);
	}

	/**
	 * @param key the bitmap to decode into, or null for a new one
	 */
	public void loadAsync(final File file, final Object key, final LoadListener listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// A skipped job never calls onLoaded.
				if (!listener.isActive()) {
					return;
				}
				Bitmap bitmap = null;
				try {
					bitmap = decodeSampled(file, key);
				} catch (RuntimeException e) {
					Log.e("BitmapLoader", "Decoding " + file + " has failed", e);
				}
				if (bitmap != null) {
					put(file, bitmap);
				}
				// Runs on the loader thread, not the main thread, and receives null when decoding
				// failed.
				listener.onLoaded(bitmap);
			}
		});
	}

	protected Bitmap decodeSampled(File file, Object key) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the width and height, without decoding pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inJustDecodeBounds = false;
		// Without a sampleSizer the file is decoded at full size. Example: a calculator returning
		// 4 turns a 4000x3000 photo into 1000x750.
		options.inSampleSize = sampleSizer != null ? sampleSizer.calculateSampleSize(options.outWidth, options.outHeight) : 1;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	public void clear() {
		cache.evictAll();
	}
}
