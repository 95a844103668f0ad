/*
 * Queries the device: whether any activity can resolve an intent, and the operator names the
 * telephony service reports.
 */
package com.nornera.android.core.profile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public final class Device
{

	private Device()
	{
	}

	public static boolean canHandleIntent(Context context, Intent intent)
	{
		PackageManager packageManager = context.getPackageManager();
		// False when no package manager is available, or when no activity matches the intent.
		return packageManager != null && !packageManager.queryIntentActivities(intent, 0).isEmpty();
	}

	/**
	 * @return The names of the network operator and of the SIM's operator, each once.
	 */
	public static List<String> getNetworkCarrierName(TelephonyManager telephonyManager)
	{
		// Holds at most two names, the network operator first. If both report "A", the result is
		// ["A"].
		List<String> names = new ArrayList<>();
		if (telephonyManager != null)
		{
			add(names, telephonyManager.getNetworkOperatorName());
			add(names, telephonyManager.getSimOperatorName());
		}
		return names;
	}

	private static void add(List<String> names, String name)
	{
		// Null, empty and repeated names are dropped.
		if (name != null && !name.isEmpty() && !names.contains(name))
		{
			names.add(name);
		}
	}

}
