/*
 * Converts an image allocation into a black-and-white mask by thresholding the brightness of each
 * pixel, working on a copied int array on the calling thread.
 */
package com.mobile.bizo.memePhoto;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Turns a photo into a tattoo mask: pixels darker than the threshold (0..1 of full brightness)
 * become opaque black, the others transparent.
 */
public class ThresholdScript extends ScriptC {
	/**
	 * Defaults to half of full brightness.
	 */
	private float threshold = 0.5f;

	public ThresholdScript(RenderScript rs) {
		super(rs);
	}

	public void setThreshold(float threshold) {
		this.threshold = threshold;
	}

	public void apply(Allocation in, Allocation out) {
		int[] pixels = new int[in.getType().getX() * in.getType().getY()];
		in.copyTo(pixels);
		float limit = threshold * 255f;
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			// Bits 16-23, 8-15 and 0-7 are weighted and summed; the weights add up to 1, so grey
			// 0xFF404040 gives 64, below the limit of 127.5 at threshold 0.5, and becomes opaque
			// black.
			float luminance = 0.299f * ((c >> 16) & 0xff) + 0.587f * ((c >> 8) & 0xff) + 0.114f * (c & 0xff);
			// Fully transparent pixels always end up transparent, whatever their colour.
			pixels[i] = luminance < limit && (c >>> 24) > 0 ? 0xFF000000 : 0;
		}
		out.copyFrom(pixels);
	}
}
