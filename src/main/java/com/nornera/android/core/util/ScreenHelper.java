/*
 * Tells whether the screen is on, choosing the PowerManager call that suits the platform version.
 */
package com.nornera.android.core.util;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public final class ScreenHelper
{

	private ScreenHelper()
	{
	}

	@SuppressWarnings("deprecation")
	public static boolean isScreenOn(Context context)
	{
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (powerManager == null)
		{
			// With no power service available, the screen is reported as off.
			return false;
		}
		// isInteractive exists from API 20; older versions use isScreenOn.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager
				.isInteractive() : powerManager.isScreenOn();
	}

}
