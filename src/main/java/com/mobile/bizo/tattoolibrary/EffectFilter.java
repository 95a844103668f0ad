/*
 * Fixed colour filters, each pairing a string resource for its name with 20 row-major values. Each
 * row gives one output channel (R, G, B, A) as weights of the input R, G, B and A, plus an offset
 * in the fifth column.
 */
package com.mobile.bizo.tattoolibrary;

import com.mobile.bizo.memePhoto.R;

/**
 * Colour filters for the photo, each a 4x5 ColorMatrix. NONE comes first: the filter list checks
 * row 0 by default.
 */
public enum EffectFilter {
	NONE(R.string.filter_none, new float[] {
			1, 0, 0, 0, 0,
			0, 1, 0, 0, 0,
			0, 0, 1, 0, 0,
			0, 0, 0, 1, 0 }),
	/**
	 * The three weights sum to 1, so white stays white and all three channels get the same
	 * brightness value.
	 */
	GRAYSCALE(R.string.filter_grayscale, new float[] {
			0.299f, 0.587f, 0.114f, 0, 0,
			0.299f, 0.587f, 0.114f, 0, 0,
			0.299f, 0.587f, 0.114f, 0, 0,
			0, 0, 0, 1, 0 }),
	SEPIA(R.string.filter_sepia, new float[] {
			0.393f, 0.769f, 0.189f, 0, 0,
			0.349f, 0.686f, 0.168f, 0, 0,
			0.272f, 0.534f, 0.131f, 0, 0,
			0, 0, 0, 1, 0 }),
	/**
	 * The 255 offset maps each channel v to 255 - v, e.g. red 200 becomes 55, while alpha is kept.
	 */
	NEGATIVE(R.string.filter_negative, new float[] {
			-1, 0, 0, 0, 255,
			0, -1, 0, 0, 255,
			0, 0, -1, 0, 255,
			0, 0, 0, 1, 0 }),
	WARM(R.string.filter_warm, new float[] {
			1.1f, 0, 0, 0, 10,
			0, 1, 0, 0, 0,
			0, 0, 0.9f, 0, -10,
			0, 0, 0, 1, 0 }),
	COOL(R.string.filter_cool, new float[] {
			0.9f, 0, 0, 0, -10,
			0, 1, 0, 0, 0,
			0, 0, 1.1f, 0, 10,
			0, 0, 0, 1, 0 });

	public final int nameResId;
	private final float[] matrixValues;

	EffectFilter(int nameResId, float[] matrixValues) {
		this.nameResId = nameResId;
		this.matrixValues = matrixValues;
	}

	/**
	 * Returns a copy, so a caller that edits the array cannot change the shared constant.
	 */
	public float[] getMatrixValues() {
		return matrixValues.clone();
	}
}
