/*
 * Crops a region of an image in the background, keeps only the pixels the mask covers, and saves
 * the result as a PNG in a new custom tattoo file. The region is given as fractions of the image
 * size. The output reuses a caller-supplied bitmap when it can be reconfigured, scaling the crop
 * down to fit that bitmap's memory, and otherwise a new bitmap of the region's size is created.
 * The task result carries the saved file, or null with an error message.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.memePhoto.R;

import java.io.File;
import java.io.IOException;

public final class TattooSaveTask extends AsyncLoadTask {
	
	public static final class TattooSaveParams {
		public final Bitmap image;
		public final Bitmap mask;
		/**
		 * Holds fractions of the image's width and height, and the same pixel rectangle derived
		 * from the image is also read from the mask.
		 */
		public final RectF region;
		
		public TattooSaveParams(Bitmap image, Bitmap mask, RectF region) {
			this.image = image;
			this.mask = mask;
			this.region = region;
		}
	}
	
	private TattooSaveParams params;
	private Bitmap reusableBitmap;
	
	public TattooSaveTask(Context context, TattooSaveParams params) {
		super(context, context.getString(R.string.save_wait));
		this.params = params;
	}
	
	public final void setReusableBitmap(Bitmap reusableBitmap) {
		this.reusableBitmap = reusableBitmap;
	}
	
	@Override
	protected final Object doInBackground(Object[] args) {
		File output = renderTattoo(params);
		boolean success = output != null;
		// The data is set even on failure, when it is null.
		result = new TaskResult(true, success, success ? null : "Error while saving tattoo");
		result.setData(output);
		return null;
	}
	
	private File renderTattoo(TattooSaveParams params) {
		int width = params.image.getWidth();
		int height = params.image.getHeight();
		
		// For example, a 1000x800 image with region (0.1, 0.25, 0.6, 0.75) gives pixels (100, 200,
		// 600, 600), which is a 500x400 crop.
		Rect inputRegion = new Rect(
			(int) (width  * params.region.left),
			(int) (height * params.region.top),
			(int) (width  * params.region.right),
			(int) (height * params.region.bottom));
		
		Bitmap outputBitmap = obtainBitmap(inputRegion);
		
		Rect regionRect = new Rect(0, 0, outputBitmap.getWidth(), outputBitmap.getHeight());

		Canvas canvas = new Canvas(outputBitmap);
		canvas.drawBitmap(params.image, inputRegion, regionRect, null);
		Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps the drawn image only where the mask has alpha, scaled by that alpha, and
		// clears everything else.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(params.mask,  inputRegion, regionRect, maskPaint);
		
		File outputFile = ExtraContentCache.newCustomTattooFile(context);
		try {
			SaveImageTask.saveBitmap(context, outputBitmap, outputFile, Bitmap.CompressFormat.PNG, false);
		} catch (IOException e) {
			Log.e("CreateTattooSaveTask", "Failed to save tattoo", e);
			// The partly written file is removed, so a failed save leaves no file behind.
			outputFile.delete();
			outputFile = null;
		}
		
		try {
			// Detaches the bitmap from the canvas before recycling, and any error from this call
			// is ignored.
			canvas.setBitmap(null);
		} catch(Throwable ex) {}
		
		// A reused bitmap stays with the caller and is not recycled here.
		if(outputBitmap != reusableBitmap)
			outputBitmap.recycle();
		
		return outputFile;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private Bitmap obtainBitmap(Rect region) {
		Bitmap bitmap = null;
		if(reusableBitmap != null && Build.VERSION.SDK_INT >= 19) { // API LEVEL 19 (KitKat) and later
			int allocationByteCount = reusableBitmap.getAllocationByteCount();
			// ARGB_8888 uses 4 bytes per pixel, so this is the number of pixels the buffer holds;
			// for example, 4,000,000 bytes hold 1,000,000 pixels, so a 2000x1000 region gets a
			// scale of sqrt(0.5), about 0.707, giving 1414x707.
			float bitmapCapacity = allocationByteCount / 4;
			float inputRegionCapacity = 1.0f * region.width() * region.height();
			// Capped at 1 so that a larger buffer never scales the crop up.
			double requiredScale = Math.sqrt(Math.min(bitmapCapacity / inputRegionCapacity, 1.0f));
			try {
				reusableBitmap.reconfigure(
					(int) (region.width()  * requiredScale),
					(int) (region.height() * requiredScale),
					Bitmap.Config.ARGB_8888);
				bitmap = reusableBitmap;
			} catch(IllegalArgumentException ex) {
				Log.e("CreateTattooSaveTask", "Failed to use save bitmap", ex);
			}
		}
		return bitmap == null ? Bitmap.createBitmap(region.width(), region.height(), Bitmap.Config.ARGB_8888) : bitmap;
	}
}
