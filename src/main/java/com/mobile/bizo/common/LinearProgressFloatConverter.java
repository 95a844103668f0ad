/*
 * Maps seek bar positions to floats along two straight segments that meet at the midpoint.
 */
package com.mobile.bizo.common;

/**
 * Piecewise linear: progress 0 is min, maxProgress/2 is mid and maxProgress is max.
 */
public class LinearProgressFloatConverter implements IProgressValueConverter<Float> {

	private final float min, mid, max;

	public LinearProgressFloatConverter(float min, float mid, float max) {
		this.min = min;
		this.mid = mid;
		this.max = max;
	}

	@Override
	public Float progressToValue(int progress, int maxProgress) {
		float half = maxProgress / 2f;
		if (progress <= half) {
			// With min 0, mid 1, max 4 and maxProgress 100: progress 25 gives 0.5, and progress 75
			// takes the branch below, giving 1 + 3 * 0.5 = 2.5.
			return min + (mid - min) * (progress / half);
		}
		return mid + (max - mid) * ((progress - half) / (maxProgress - half));
	}

	@Override
	public int valueToProgress(Float value, int maxProgress) {
		float half = maxProgress / 2f;
		// Values outside min..max are clamped first, so the result stays within 0..maxProgress.
		float v = Math.max(min, Math.min(max, value));
		float progress;
		if (v <= mid) {
			// A flat lower segment maps to the midpoint.
			progress = (mid == min) ? half : half * (v - min) / (mid - min);
		} else {
			progress = half + (maxProgress - half) * (v - mid) / (max - mid);
		}
		return Math.round(progress);
	}
}
