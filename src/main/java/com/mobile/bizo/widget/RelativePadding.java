/*
 * An immutable set of four fractions; e.g. left 0.1 on a 200 px wide view gives 20 px.
 */
package com.mobile.bizo.widget;

/**
 * Padding given as fractions of the view's width (left, right) and height (top, bottom).
 */
public class RelativePadding {

	public final float left, top, right, bottom;

	public RelativePadding(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
