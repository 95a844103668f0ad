/*
 * Runs in AsyncLoadTask's background step. A bounds-only decode gives the size, and a power-of-two
 * sample size brings the longer side within the limit. A second decode from a fresh stream then
 * produces a mutable bitmap. The outcome always travels in result, never in the return value. On
 * success its data is a LoadResult; any failure, exceptions included, becomes a failed TaskResult
 * with a message.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.mobile.bizo.common.Log;

import java.io.InputStream;

/**
 * Loads the photo a tattoo is made from, at most 1280 pixels on its longer side, plus an empty
 * bitmap of the same size for the tattoo mask.
 */
public class CreateTattooLoadTask extends AsyncLoadTask {
	private static final int MAX_SIZE = 1280;

	protected Uri uri;

	public static final class LoadResult {
		public final Bitmap originalBitmap;
		public final Bitmap resultBitmap;
		public final Uri uri;
		/**
		 * True here, so the receiver owns originalBitmap and is expected to recycle it.
		 */
		public final boolean recycleOriginal;

		public LoadResult(Bitmap originalBitmap, Bitmap resultBitmap, Uri uri, boolean recycleOriginal) {
			this.originalBitmap = originalBitmap;
			this.resultBitmap = resultBitmap;
			this.uri = uri;
			this.recycleOriginal = recycleOriginal;
		}
	}

	public CreateTattooLoadTask(Context context, Uri uri) {
		super(context, context.getString(com.mobile.bizo.memePhoto.R.string.loading_wait));
		this.uri = uri;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The return value is always null; AsyncLoadTask.onPostExecute reports result instead.
		return decodeAndPrepare((Void[]) params);
	}

	protected Void decodeAndPrepare(Void... params) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The bounds pass consumes this stream, so a new one is opened for the pixel decode.
			InputStream stream = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(stream, null, options);
			stream.close();
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				result = new TaskResult(true, false, "Error while decoding bitmap");
				return null;
			}
			int sampleSize = 1;
			// Doubles until the longer side fits. Example: 4000x3000 gives 4000, then 2000 at 2,
			// then 1000 at 4, which is at most 1280, so the photo decodes at 1000x750.
			while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIZE) {
				sampleSize *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			// A mutable bitmap, so it can be modified after loading.
			options.inMutable = true;
			stream = context.getContentResolver().openInputStream(uri);
			Bitmap original = BitmapFactory.decodeStream(stream, null, options);
			stream.close();
			if (original == null) {
				result = new TaskResult(true, false, "Error while decoding bitmap");
				return null;
			}
			// A new ARGB_8888 bitmap starts fully transparent and has the same size as the decoded
			// photo.
			Bitmap mask = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
			result = new TaskResult(true, true, null);
			result.setData(new LoadResult(original, mask, uri, true));
		} catch (Exception e) {
			Log.e("CreateTattooLoadTask", "Loading " + uri + " has failed", e);
			result = new TaskResult(true, false, "Error while decoding bitmap");
		}
		return null;
	}
}
