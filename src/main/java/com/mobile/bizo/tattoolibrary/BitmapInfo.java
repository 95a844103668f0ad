/*
 * Carries the photo's state between screens and across recreation. setBitmap takes the width and
 * height from the bitmap and keeps them separately. So after unparceling the bitmap is null but
 * its size is still known. writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The photo being edited: its source Uri, rotation in degrees, the loaded bitmap and the matrix it
 * was shown with. A parcel keeps the Uri, rotation, matrix and the bitmap's size, not the pixels.
 */
public class BitmapInfo implements Parcelable {
	private Uri uri;
	private int rotation;
	private Matrix matrix;
	private Bitmap bitmap;
	private int bitmapWidth;
	private int bitmapHeight;

	public BitmapInfo(Uri uri) {
		this.uri = uri;
	}

	protected BitmapInfo(Parcel in) {
		uri = in.readParcelable(Uri.class.getClassLoader());
		rotation = in.readInt();
		bitmapWidth = in.readInt();
		bitmapHeight = in.readInt();
		// A null array, written when there was no matrix, leaves matrix null.
		float[] values = in.createFloatArray();
		if (values != null) {
			matrix = new Matrix();
			matrix.setValues(values);
		}
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public Matrix getMatrix() {
		return matrix;
	}

	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		// Passing null keeps the previous width and height.
		if (bitmap != null) {
			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();
		}
	}

	public int getBitmapWidth() {
		return bitmapWidth;
	}

	public int getBitmapHeight() {
		return bitmapHeight;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the reads in the Parcel constructor: uri, rotation, width,
		// height, then the matrix values.
		dest.writeParcelable(uri, flags);
		dest.writeInt(rotation);
		dest.writeInt(bitmapWidth);
		dest.writeInt(bitmapHeight);
		// Without a matrix a null array is written, which createFloatArray reads back as null.
		float[] values = null;
		if (matrix != null) {
			values = new float[9];
			matrix.getValues(values);
		}
		dest.writeFloatArray(values);
	}

	public static final Creator<BitmapInfo> CREATOR = new Creator<BitmapInfo>() {
		@Override
		public BitmapInfo createFromParcel(Parcel in) {
			return new BitmapInfo(in);
		}

		@Override
		public BitmapInfo[] newArray(int size) {
			return new BitmapInfo[size];
		}
	};
}
