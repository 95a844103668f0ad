/*
 * Logs messages for the app's developer under one shared tag. Information messages are checked
 * against the developer debug switch on every call.
 */
package com.nornera.android.core.log;

import android.content.Context;
import android.util.Log;

import com.nornera.android.core.Environment;

/**
 * <p>Messages for the app's developer. Warnings and errors are always logged, information only
 * while developer debug is enabled.</p>
 */
public final class DevLogger
{

	static final String TAG = "NorneRa";

	private DevLogger()
	{
	}

	public static void w(String message)
	{
		Log.w(TAG, message);
	}

	public static void e(String message)
	{
		Log.e(TAG, message);
	}

	public static void i(String message)
	{
		if (Environment.isDeveloperDebugEnabled())
		{
			Log.i(TAG, message);
		}
	}

	public static void i(Context context, String message)
	{
		if (Environment.isDeveloperDebugEnabled())
		{
			// A null context logs only the message, without the package-name prefix.
			Log.i(TAG, (context != null ? context.getPackageName() + ": " : "") + message);
		}
	}

}
