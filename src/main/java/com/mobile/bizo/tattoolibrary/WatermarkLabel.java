/*
 * A mutable holder with public fields and default values.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Color;
import android.graphics.RectF;
import android.view.Gravity;

/**
 * A text label drawn over the rendered photo (EffectView.renderEffect): the text, where it goes as
 * fractions of the canvas, its gravity inside that area and its fill and outline colours.
 */
public class WatermarkLabel {
	public String text = "";
	/**
	 * By default the label covers the full width and the bottom tenth of the canvas: left 0, top
	 * 0.9, right 1, bottom 1.
	 */
	public RectF bounds = new RectF(0f, 0.9f, 1f, 1f);
	public int gravity = Gravity.CENTER;
	public int fillColor = Color.WHITE;
	public int strokeColor = Color.BLACK;

	public boolean isEnabled() {
		return text != null;
	}
}
