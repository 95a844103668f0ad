package com.mobile.bizo.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper {
	public interface BitmapStreamObtainer {
		public InputStream openBitmapInputStream() throws NotAvailableException, IOException;
	}
	
	public interface Downsampler {
		public int getSampleSize(int bitmapWidth, int bitmapHeight);
	}
	
	public static class ConstantDownsampler implements Downsampler {
		public final int sampleSize;

		public ConstantDownsampler(int sampleSize) {
			this.sampleSize = sampleSize;
		}
		
		@Override
		public int getSampleSize(int bitmapWidth, int bitmapHeight) {
			return sampleSize;
		}
	}
	
	public static class MaxSizeDownsampler implements Downsampler {
		private long maxPixels;
		
		public MaxSizeDownsampler(long maxPixels) {
			this.maxPixels = maxPixels;
		}
		
		@Override
		public int getSampleSize(int bitmapWidth, int bitmapHeight) {
			return getMaxSizeSampleSize(bitmapWidth, bitmapHeight, maxPixels);
		}
		
		public static int getMaxSizeSampleSize(int bitmapWidth, int bitmapHeight, long maxPixels) {
			long bitmapPixels = (1l * bitmapWidth * bitmapHeight);
			// Picks the smallest power of two whose square, as a divisor of the pixel count,
			// brings the image within maxPixels. For 4000x3000 and maxPixels 1000000, sqrt(12) is
			// about 3.46, log2 rounds up to 2, so the sample size is 4, giving 1000x750. Never
			// below 1, so images already small enough stay at full size.
			return Math.max(1, (int) Math.pow(2.0, Math.ceil(Util.log2(Math.sqrt((double)bitmapPixels / maxPixels)))));
		}
	}
	
	public static class MinSizeDownsampler implements Downsampler {
		private long minPixels;
		
		public MinSizeDownsampler(long minPixels) {
			this.minPixels = minPixels;
		}
		
		@Override
		public int getSampleSize(int bitmapWidth, int bitmapHeight) {
			return getMinSizeSampleSize(bitmapWidth, bitmapHeight, minPixels);
		}
		
		public static int getMinSizeSampleSize(int bitmapWidth, int bitmapHeight, long minPixels) {
			long bitmapPixels = (1l * bitmapWidth * bitmapHeight);
			// Same as the max variant but rounds log2 down, so the decoded image keeps at least
			// minPixels. For 4000x3000 and minPixels 1000000 the result is 2, giving 2000x1500.
			return Math.max(1, (int) Math.pow(2.0, Math.floor(Util.log2(Math.sqrt((double)bitmapPixels / minPixels)))));
		}
	}
	
	public static int getMaxSizeSampleSize(int bitmapWidth, int bitmapHeight, long maxPixels) {
		return MaxSizeDownsampler.getMaxSizeSampleSize(bitmapWidth, bitmapHeight, maxPixels);
	}
	
	public static int getMinSizeSampleSize(int bitmapWidth, int bitmapHeight, long minPixels) {
		return MinSizeDownsampler.getMinSizeSampleSize(bitmapWidth, bitmapHeight, minPixels);
	}
	
	/**
	 * Decodes bitmap from given uri to given bitmap. Given bitmaps might be modified.
	 * Right now the decoding will be done using Bitmap.Config.ARGB_8888.
	 * @param bitmap Bitmap to decode to.
	 * @param tempBitmap Bitmap helper temporary bitmap used to store decoded regions.
	 * @throws IOException If something is wrong with decoding or reading of given input stream.
	 * @throws IllegalArgumentException If given bitmaps are not mutable.
	 */
	@TargetApi(19)
	public static void loadBitmap(Context context, Uri path, Bitmap bitmap, Bitmap tempBitmap) throws IOException, IllegalArgumentException, RuntimeException {
		loadBitmap(new BitmapStreamObtainer() {

			@Override
			public InputStream openBitmapInputStream()
					throws FileNotFoundException {
				return context.getContentResolver().openInputStream(path);
			}
			
		}, bitmap, tempBitmap);
	}
	
	/**
	 * Decodes bitmap to given bitmap. Given bitmaps might be modified.
	 * Right now the decoding will be done using Bitmap.Config.ARGB_8888.
	 * @param bitmapDecoder Source of the bitmap input streams.
	 * @param bitmap Bitmap to decode to.
	 * @param tempBitmap Bitmap helper temporary bitmap used to store decoded regions.
	 * @throws IOException If something is wrong with decoding or reading of given input stream.
	 * @throws IllegalArgumentException If given bitmaps are not mutable.
	 */
	@TargetApi(19)
	public static void loadBitmap(BitmapStreamObtainer bitmapDecoder, Bitmap bitmap, Bitmap tempBitmap) throws IOException, IllegalArgumentException, RuntimeException {
		if (Build.VERSION.SDK_INT < 19) { 
			throw new RuntimeException("Android 4.4+ required");
		}
		
		checkBitmapMutable(bitmap);
		checkBitmapMutable(tempBitmap);
		
		// Capacity in ARGB_8888 pixels, 4 bytes each; the whole allocation is used, not the
		// current width and height, since reconfigure may later grow the bitmap within it.
		int bitmapPixels = bitmap.getAllocationByteCount()/4;
		int tempBitmapPixels = tempBitmap.getAllocationByteCount()/4;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inJustDecodeBounds = true;
		
		// First pass reads only the bounds; the stream is opened again for every later decode, so
		// the obtainer must be able to supply a fresh stream each time.
		decodeAndClose(bitmapDecoder.openBitmapInputStream(), options);
		
		if (options.outHeight < 0 || options.outWidth < 0) {
			throw new IOException("Could not decode bitmap bounds");
		}
		
		options.inJustDecodeBounds = false;
		options.inMutable = true;
		
		Point srcSize = new Point(options.outWidth, options.outHeight);
		
		// image doesn't fit into bitmap - decode it part by part using temp bitmap
		if (srcSize.x * srcSize.y > bitmapPixels) {
			// The sample size is rounded down so the sampled source still holds at least as many
			// pixels as the destination, and the final draw scales down rather than up.
			options.inSampleSize = getMinSizeSampleSize(srcSize.x, srcSize.y, bitmapPixels);
			// Number of tiles per dimension, so that one sampled tile fits into tempBitmap; the
			// grid is partInEachDim x partInEachDim.
			int partInEachDim = getMaxSizeSampleSize(srcSize.x / options.inSampleSize, srcSize.y / options.inSampleSize, tempBitmapPixels);
			
			// Ceiling division so the tiles cover the whole source; the last row and column are
			// clipped by the Math.min calls below.
			Point srcPartSize = new Point((srcSize.x + partInEachDim - 1) / partInEachDim, (srcSize.y + partInEachDim - 1) / partInEachDim);
			options.inBitmap = tempBitmap;
			
			// resize and divide full-size destination bitmap
			double scale = Math.sqrt((1.0f * bitmapPixels) / (srcSize.x * srcSize.y));
			bitmap.reconfigure((int) (srcSize.x * scale), (int) (srcSize.y * scale), Bitmap.Config.ARGB_8888);
			
			Point dstPartSize = new Point(
				(bitmap.getWidth() + partInEachDim - 1) / partInEachDim, 
				(bitmap.getHeight() + partInEachDim - 1) / partInEachDim
			);
			
			Canvas canvas = new Canvas(bitmap);
			// Clears stale pixels so any gap left by tile rounding stays transparent.
			canvas.drawColor(0, PorterDuff.Mode.SRC);
			
			BitmapRegionDecoder checkDecoder = null;
			try {
				InputStream regionStream = bitmapDecoder.openBitmapInputStream();
				try {
					checkDecoder = BitmapRegionDecoder.newInstance(regionStream, true);
				} finally {
					regionStream.close();
				}
			
				for (int i = 0; i < partInEachDim; i++) {
					for (int j = 0; j < partInEachDim; j++) {
						Rect srcRect = new Rect(srcPartSize.x * i, srcPartSize.y * j, Math.min(srcSize.x, (i+1) * srcPartSize.x), Math.min(srcSize.y, (j+1) * srcPartSize.y));
						// The temp bitmap is resized to the tile's sampled size, because in-place
						// region decoding only reuses inBitmap when the sizes match.
						tempBitmap.reconfigure(srcRect.width() / options.inSampleSize, srcRect.height() / options.inSampleSize, tempBitmap.getConfig());
						
						Bitmap partBitmap = checkDecoder.decodeRegion(srcRect, options);
						
						if (partBitmap == null) {
							throw new IOException("Could not decode region");
						} else if (partBitmap != tempBitmap){
							// A different bitmap means the decoder allocated a new one, which
							// would defeat the preallocated memory, so this counts as a failure
							// and falls through to normal decoding.
							throw new IOException("Region in-place decoding failed");
						} else {
							Rect dstRect = new Rect(dstPartSize.x * i, dstPartSize.y * j, Math.min(bitmap.getWidth(), (i+1) * dstPartSize.x), Math.min(bitmap.getHeight(), (j+1) * dstPartSize.y));
							canvas.drawBitmap(tempBitmap, null, dstRect, null);
						}
					}
				}
				// Only reached when every tile was decoded and drawn; any exception below drops to
				// the whole-image decode instead.
				return;
			} catch (Exception e) {
				android.util.Log.e("BitmapHelper", "Failed to decode by regions, decoding normally");
			} finally {
				// Detaches the canvas from the bitmap and frees the decoder on both the success and
				// failure paths.
				canvas.setBitmap(null);
				if (checkDecoder != null) {
					checkDecoder.recycle();
				}
			}
		} 
		
		// decode normally if image fits into bitmap or decoding by regions has failed
		int bitmapSampleSize = getMaxSizeSampleSize(srcSize.x, srcSize.y, bitmapPixels);
		int tempBitmapSampleSize = getMaxSizeSampleSize(srcSize.x, srcSize.y, tempBitmapPixels);
		// Decoding into the larger of the two allocations keeps more detail; if tempBitmap needs
		// less sampling, the image is decoded there and then scaled into bitmap.
		boolean loadToTempAndDownscale = tempBitmapSampleSize < bitmapSampleSize; // check if it is better to load image to temp bitmap and downscale it then
		
		if (loadToTempAndDownscale) {
			options.inSampleSize = tempBitmapSampleSize;
			options.inBitmap = tempBitmap;
		} else {
			options.inSampleSize = bitmapSampleSize;
			options.inBitmap = bitmap;
		}
	
		IOException ex = null;
		try {
			Bitmap b = decodeAndClose(bitmapDecoder.openBitmapInputStream(), options);
			if (b == null) { 
				ex = new IOException("decodeStream returned null with inBitmap set");
			}
			
			if (loadToTempAndDownscale && b != null) {
				// Capped at 1 so an image that already fits is never enlarged.
				double scale = Math.min(Math.sqrt((1.0f * bitmapPixels) / (srcSize.x * srcSize.y)), 1.0);
				bitmap.reconfigure((int) (srcSize.x * scale), (int) (srcSize.y * scale), Bitmap.Config.ARGB_8888);
				
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(0, PorterDuff.Mode.SRC);
				canvas.drawBitmap(b, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
				canvas.setBitmap(null);
			}
		} catch (IllegalArgumentException e) {
			// Invalid inBitmap reuse is reported by BitmapFactory as IllegalArgumentException; it
			// is rethrown as an IOException after the method's cleanup.
			android.util.Log.e("test", "Could not decode to allocated bitmap", e);
			ex = new IOException(e);
		}
		
		if (ex != null) {
			throw ex;
		}
	}
	
	/**
	 * Decodes bitmap to given bitmap. Given bitmap might be modified.
	 * Right now the decoding will be done using Bitmap.Config.ARGB_8888.
	 * @param bitmapDecoder Source of the bitmap input streams.
	 * @param bitmap Bitmap to decode to.
	 * @throws IOException If something is wrong with decoding or reading of given input stream.
	 * @throws IllegalArgumentException If given bitmap is not mutable.
	 */
	@TargetApi(19)
	public static void loadBitmap(BitmapStreamObtainer bitmapDecoder, Bitmap bitmap) throws IOException, IllegalArgumentException, RuntimeException {
		if (Build.VERSION.SDK_INT < 19) { 
			throw new RuntimeException("Android 4.4+ required");
		}
		
		checkBitmapMutable(bitmap);
		int bitmapPixels = bitmap.getAllocationByteCount()/4;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inJustDecodeBounds = true;
		
		decodeAndClose(bitmapDecoder.openBitmapInputStream(), options);
		
		if (options.outHeight < 0 || options.outWidth < 0) {
			throw new IOException("Could not decode bitmap bounds");
		}
		
		options.inJustDecodeBounds = false;
		options.inMutable = true;
		
		Point srcSize = new Point(options.outWidth, options.outHeight);
		options.inSampleSize = getMaxSizeSampleSize(srcSize.x, srcSize.y, bitmapPixels);
		
		// The target is sized to the sampled dimensions before decoding, since inBitmap must be
		// able to hold the decoded result.
		bitmap.reconfigure(srcSize.x / (options.inSampleSize), srcSize.y / (options.inSampleSize), Bitmap.Config.ARGB_8888);
		options.inBitmap = bitmap;
		
		IOException ex = null;
		try {
			Bitmap b = decodeAndClose(bitmapDecoder.openBitmapInputStream(), options);
			if (b == null) { 
				ex = new IOException("decodeStream returned null with inBitmap set");
			}
		} catch (IllegalArgumentException e) {
			android.util.Log.e("test", "Could not decode to allocated bitmap", e);
			ex = new IOException(e);
		}
		
		if (ex != null) {
			throw ex;
		}
	}
	
	/**
	 * Bytes per pixel for the common configs, -1 for any other config.
	 */
	protected static int getBitmapPixelSize(Bitmap b) {
		if (b.getConfig() == Bitmap.Config.ARGB_8888) {
			return 4;
		} else if (b.getConfig() == Bitmap.Config.ARGB_4444 || b.getConfig() == Bitmap.Config.RGB_565){
			return 2;
		} else if (b.getConfig() == Bitmap.Config.ALPHA_8) {
			return 1;
		} else {
			return -1;
		}
	}
	
	protected static void checkBitmapMutable(Bitmap b) {
		if (!b.isMutable()) {
			throw new IllegalArgumentException("bitmap should be mutable");
		}
	}

	/**
	 * Decodes the stream and closes it; a null stream decodes to null.
	 */
	public static Bitmap decodeAndClose(InputStream stream, BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeStream(stream, null, options);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
