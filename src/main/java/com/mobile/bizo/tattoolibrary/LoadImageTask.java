package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.memePhoto.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LoadImageTask extends AsyncLoadTask {
	public final static class LoadResult {
		public final Bitmap bitmap;
		public final ScaledBitmapPair originalCopy;
		public final File photoFile;

		public LoadResult(Bitmap bitmap, ScaledBitmapPair originalCopy, File photoFile) {
			this.bitmap = bitmap;
			this.originalCopy = originalCopy;
			this.photoFile = photoFile;
		}
	}

	protected Uri sourceUri;
	protected Point targetSize;
	protected RotateBitmapTask.RotationAngle rotation;
	protected File photoCopy;
	protected boolean keepCopy;

	private File downloadDir;

	public LoadImageTask(Uri sourceUri, Context context, boolean keepCopy) {
		super(context, context.getString(R.string.loading_wait));
		this.sourceUri = sourceUri;
		this.keepCopy = keepCopy;
	}

	/**
	 * Sets the target size of the image (proportions not necessarily preserved).
	 */
	public final void setTargetSize(int width, int height) {
		this.targetSize = new Point(width, height);
	}

	/**
	 * Sets the rotation angle.
	 */
	public final void setRotation(RotateBitmapTask.RotationAngle rotation) {
		this.rotation = rotation;
	}

	public final void setDownloadDir(File downloadDir) {
		this.downloadDir = downloadDir;
	}

	/**
	 * Sets the file to which a copy of original image should be saved.
	 */
	public final void setPhotoCopy(File photoCopy) {
		this.photoCopy = photoCopy;
	}

	private static int calculateSampleSize(double scaleFactor) {
		int size = 1;
		// Returns the largest power of two whose double is not below scaleFactor, so decoding with
		// it never shrinks below the target; e.g. scale 5.3 gives 4, scale 2.0 gives 1 and the
		// rest is done by createScaledBitmap.
		while ((size * 2) < scaleFactor) {
			size <<= 1;
		}
		return size;
	}

	private InputStream openStream(Uri uri) throws FileNotFoundException {
		return openInputStream(context, uri);
	}
	
	protected static InputStream openInputStream(Context context, Uri uri) throws FileNotFoundException {
		InputStream stream = null;
		try {
			// A SecurityException is not rethrown; DownloadHelper.onOpenDenied is called and null is returned,
			// which callers treat as an unreadable source.
			stream = context.getContentResolver().openInputStream(uri);
		} catch (SecurityException e) {
			DownloadHelper.onOpenDenied(context);
		}
		return stream;
	}

	private Bitmap decodeBitmap(Uri uri) {
		InputStream stream = null;
		try {
			stream = openStream(uri);
		} catch (FileNotFoundException e) {
		}

		if (stream == null) {
			return null;
		} else {
			try {
				// Decode only dimensions to check whether Media Store works properly
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// A bounds-only decode consumes the stream, so it has to be reopened before the
				// real decode.
				BitmapFactory.decodeStream(stream, null, options);

				// If decoding has succeeded
				if (options.outWidth > 0 && options.outHeight > 0) {
					// Reopen the stream
					try {
						stream.close();
						stream = openStream(uri);
					} catch (IOException e) {
					}
				} else {
					return null;
				}

				if (stream == null) {
					return null;
				}

				// Check available memory
				Runtime runtime = Runtime.getRuntime();
				long allocatedMemory = runtime.totalMemory() - runtime.freeMemory();
				allocatedMemory += 2 * 1024 * 1024; // add some arbitrary slack of 2MB
				long memoryCap = runtime.maxMemory();
				// Reserve a tenth of the heap cap, at least 4MB, e.g. a 64MB cap reserves 6.4MB.
				long safeLimit = Math.max(memoryCap / 10, 4 * 1024 * 1024); // cap itself may be excessive, so add one
				// 10th of the cap size as a value at least 4MB as a safety heap
				long freeMemory = Math.max(6 * 1024 * 1024, memoryCap - allocatedMemory - safeLimit);
				long maxPixelsNumber = freeMemory / 4; // leave some space for pictures which were already decoded

				// 4 bytes per pixel, 1.5 * bitmap (canvas to draw over, a copy for creating a scaled Bitmap)
				long bitmapPartsNumber = (long) (4 * 1.5);

				// Divides by 6 (4 bytes per pixel times 1.5 copies), so 60MB free gives 15M pixels
				// and a limit of 2.5M pixels.
				long maxSize = maxPixelsNumber / bitmapPartsNumber;

				// Scale is the linear factor that brings the pixel count under maxSize, e.g.
				// 4000x3000 against 3M pixels gives sqrt(4), so 2.0.
				double scale = (options.outWidth * options.outHeight < maxSize ? 1.0 : Math.sqrt(options.outHeight
						* (1.0 * options.outWidth) / maxSize));

				if (scale == 1.0) {
					try {
						// Load the bitmap at full size (original size)
						return BitmapFactory.decodeStream(stream);

						// We don't resize bitmap here, it will be resized in rotation stage
					} catch (OutOfMemoryError e2) {
						Log.i("LoadImageTask debug", "oom with scale=1.0", e2);
						// After an out-of-memory error at full size, fall through and decode at
						// half size instead of giving up.
						scale = 2.0;
						try {
							stream.close();
							stream = openStream(uri);
						} catch (IOException e) {
						}
						if (stream == null) {
							return null;
						}
					}
				}

				// Decode the bitmap after changes in options
				options.inJustDecodeBounds = false;
				int dstWidth = (int) (options.outWidth / scale);
				int dstHeight = (int) (options.outHeight / scale);

				// inSampleSize only takes effect as a power of two, so decoding overshoots the
				// size and the exact size comes from createScaledBitmap.
				int preScale = calculateSampleSize(scale);

				Log.i("LoadImageTask debug", "maxPixelsNumber=" + maxPixelsNumber + ", scale=" + scale + ", outWidth="
						+ options.outWidth + ", outHeight=" + options.outHeight);
				Log.i("LoadImageTask debug", "dstWidth=" + dstWidth + ", dstHeight=" + dstHeight + ", prescale="
						+ preScale);
				Log.i("LoadImageTask debug",
						"maxMemory=" + Runtime.getRuntime().maxMemory() + ", totalMemory="
								+ Runtime.getRuntime().totalMemory() + ", freeMemory="
								+ Runtime.getRuntime().freeMemory());

				Bitmap prescaled = null;
				Bitmap decoded = null;

				try {
					// Downscale while decoding
					options.inSampleSize = preScale;
					prescaled = BitmapFactory.decodeStream(stream, null, options);
					// Perform additional standard scaling on prescaled image
					decoded = (prescaled != null ? Bitmap.createScaledBitmap(prescaled, dstWidth, dstHeight, false)
							: null);
				} catch (OutOfMemoryError e) {
					// If we failed, prescale more
					decoded = retryDecode(uri, stream, options);
				} finally {
					// If we made a copy, we can recycle the original Bitmap.
					if (decoded != prescaled && prescaled != null) {
						prescaled.recycle();
					}
				}

				return decoded;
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

	/**
	 * Decodes the bitmap again, doubling the sample size until it no longer runs out of memory.
	 * 
	 * @return the decoded Bitmap, or null if the stream could not be reopened
	 */
	private Bitmap retryDecode(Uri uri, InputStream stream, android.graphics.BitmapFactory.Options options) {
		Bitmap prescale = null;
		while (true) {
			try {
				stream.close();
				stream = openStream(uri);
			} catch (IOException e2) {
			}

			// Stop once the source cannot be reopened; the method then returns null.
			if (stream == null) {
				break;
			}

			try {
				options.inSampleSize *= 2;
				prescale = BitmapFactory.decodeStream(stream, null, options);
				// Success!
				break;
			} catch (OutOfMemoryError e) {
				// Do nothing, continue loop
			}
		}
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
		return prescale;
	}

	private Uri downloadFile(Uri uri) {
		File downloadDirectory;
		if (this.downloadDir != null) {
			downloadDirectory = this.downloadDir;
		} else {
			downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			downloadDirectory.mkdirs();
		}
		// The download folder is made when missing; a file target gets only its parent made.
		if (downloadDirectory.isDirectory()) {
			downloadDirectory.mkdirs();
		} else if (downloadDirectory.getParentFile() != null) {
			downloadDirectory.getParentFile().mkdirs();
		}
		File downloadedFile;
		try {
			downloadedFile = DownloadHelper.download(uri, downloadDirectory, new ReadyState() {
				@Override
				public final boolean isReady() {
					// The download keeps polling this flag and stops once the task is cancelled.
					return isCancelled();
				}
			});
		} catch (IOException e) {
			Log.e("LoadImageTask", "Bitmap downloading has failed", e);
			return null;
		}

		return Uri.fromFile(downloadedFile);
	}

	protected final Uri resolveUri(Uri uri) {
		Uri imageUri;
		String scheme = uri.getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			imageUri = downloadFile(uri);
			if (imageUri == null) {
				imageUri = null;
				return null;
			}
		} else {
			imageUri = uri;
		}
		return imageUri;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return loadImage((Void[]) params);
	}

	protected Void loadImage(Void... params) {
		// Resolve URI
		Uri uri = resolveUri(sourceUri);
		if (uri == null) {
			// Both failure paths still report the task as finished, so the caller always gets a
			// result.
			this.result = createResult(true, false, context.getString(R.string.loading_error), null);
		} else {
			// Decode bitmap
			Bitmap loadedBitmap = decodeBitmap(uri);

			if (loadedBitmap == null) {
				this.result = createResult(true, false, context.getString(R.string.loading_error), null);
			} else {
				// Rotate bitmap to correct orientation
				Bitmap rotatedBitmap = transformBitmap(loadedBitmap, uri);
				Log.i("test", "transformed bitmap isMutable=" + rotatedBitmap.isMutable());

				// Sometimes transformBitmap can return non-mutable bitmap, we have to convert it here
				if (!rotatedBitmap.isMutable()) {
					Bitmap mutableRotatedBitmap = rotatedBitmap.copy(
							(rotatedBitmap.getConfig() != null ? rotatedBitmap.getConfig() : Bitmap.Config.ARGB_8888),
							true);
					rotatedBitmap.recycle();
					rotatedBitmap = mutableRotatedBitmap;
				}

				Log.i("test", "loaded bitmap width=" + rotatedBitmap.getWidth() + ", height=" + rotatedBitmap.getHeight());

				// Copy the source image to the photo copy file, if one was set
				boolean isFileSaved = copyToPhotoFile(uri);

				// Set result to success and let the caller to set the picture
				this.result = createResult(true, true, null, new LoadResult(rotatedBitmap,
						keepCopy ? new ScaledBitmapPair(rotatedBitmap) : null, isFileSaved ? photoCopy : null));
			}
		}

		return null;
	}
	
	protected static TaskResult createResult(boolean taskFinished, boolean success, String errorMessage, final Object data) {
		// taskFinished is ignored and every result is marked finished.
		TaskResult result = new TaskResult(true, success, errorMessage);
		result.setData(data);
		return result;
	}
	
	protected static Matrix getExifMatrix(Context context, Uri uri) {
		Matrix matrix = new Matrix();
		
		try {
			// Check picture orientation and store it in matrix
			context.getContentResolver().notifyChange(uri, null);
			ExifInterface exif = new ExifInterface(FileHelper.getPathFromUri(context, uri));
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.postScale(1, -1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.postRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.postRotate(270);
				matrix.postScale(-1, 1);
				break;
			}
			Log.i("test", "Exif orientation: " + orientation);
		} catch (Exception e) {
			Log.e("LoadImageTask", "Failed to obtain photo rotation", e);
		}
		return matrix;
	}

	private Bitmap transformBitmap(Bitmap original, Uri uri) {
		RectF boundsRect = new RectF(0f, 0f, original.getWidth(), original.getHeight());
		Matrix transformationMatrix = getExifMatrix(context, uri);
		// Not null when an extra rotation has been set
		if (rotation != null) {
			transformationMatrix.postRotate(rotation.degrees);
		}
		if (targetSize != null) {
			// Bounds are mapped after rotation so the target size applies to the rotated width and
			// height; a 90 degree turn swaps them.
			transformationMatrix.mapRect(boundsRect);
			transformationMatrix.postScale(targetSize.x / boundsRect.width(), targetSize.y / boundsRect.height());
		}

		// Apply rotation and scale
		boundsRect.set(0, 0, original.getWidth(), original.getHeight());
		transformationMatrix.mapRect(boundsRect);

		// Create new bitmap
		int resultBitmapWidth = targetSize != null ? targetSize.x : Math.round(boundsRect.width());
		int resultBitmapHeight = targetSize != null ? targetSize.y : Math.round(boundsRect.height());

		Bitmap result;
		// Either branch gives a mutable bitmap of the result size, which is then cleared and
		// redrawn through the matrix.
		if (original.getWidth() == resultBitmapWidth && original.getHeight() == resultBitmapHeight) {
			result = original.copy(original.getConfig() != null ? original.getConfig() : Bitmap.Config.ARGB_8888, true);
		} else {
			result = Bitmap.createScaledBitmap(original, resultBitmapWidth, resultBitmapHeight, true);

		}

		// Draw original bitmap using transformation matrix
		Canvas canvas = new Canvas(result);
		// Clears the copied or scaled pixels so only the transformed drawing is left.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.translate(-boundsRect.left, -boundsRect.top);
		canvas.concat(transformationMatrix);
		canvas.drawBitmap(original, new Rect(0, 0, original.getWidth(), original.getHeight()), new RectF(0, 0,
				original.getWidth(), original.getHeight()), null);
		try {
			// Detaching the bitmap lets the canvas drop its reference.
			canvas.setBitmap(null);
		} catch (NullPointerException e) {
			// Do nothing - some devices throw here
		}

		if (result != original) {
			original.recycle();
		}
		return result;
	}

	protected final boolean copyToPhotoFile(Uri uri) {
		boolean isFileSaved = false;
		// Copying is skipped when the source already is the photo copy file, because opening it
		// for writing would truncate the source.
		if (photoCopy != null && !Uri.fromFile(photoCopy).equals(uri))
			try {
				File cachedPhotoFile = photoCopy;
				InputStream in = null;
				OutputStream out = null;
				byte[] buf = new byte[1024 * 10];
				try {
					in = context.getContentResolver().openInputStream(uri);
					out = new FileOutputStream(cachedPhotoFile);
					int len;
					// read returning 0 also ends the loop, the same as end of stream.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.flush();
				} finally {
					try {
						in.close();
					} catch (Exception e) {
					}
					try {
						out.close();
					} catch (Exception e) {
					}
				}
				// Only reached when no exception was thrown, so true means the whole stream was
				// written.
				isFileSaved = true;
			} catch (Throwable t) {
				Log.e("test", "failed to create photoCopy", t);
			}
		else {
			isFileSaved = false;
		}
		return isFileSaved;
	}

}
