/*
 * Converts pixel sizes to density-independent pixels using the display density.
 */
package com.nornera.android.core.util;

import android.content.Context;
import android.graphics.Rect;

import com.nornera.android.core.models.Size;

public final class MetricsUtils
{

	private MetricsUtils()
	{
	}

	private static float density(Context context)
	{
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * <p>Writes the pixel size converted to dips into dip.</p>
	 */
	public static void pxToDip(Context context, Size px, Size dip)
	{
		float density = density(context);
		// No rounding: at density 2.0, a width of 101 gives 50.5. The source and target may be the
		// same object.
		dip.width = px.width / density;
		dip.height = px.height / density;
	}

	public static void pxToDip(Context context, Rect px, Rect dip)
	{
		float density = density(context);
		// Each edge is rounded: at density 2.0, left 101 gives 51. All four values are computed
		// before set, so in-place use works.
		dip.set(Math.round(px.left / density), Math.round(px.top / density),
		        Math.round(px.right / density), Math.round(px.bottom / density));
	}

}
