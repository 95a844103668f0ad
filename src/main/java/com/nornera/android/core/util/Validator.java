/*
 * Static checks for strings, lists, platform version, HTTP URLs, client ids and the calling
 * thread. The boolean methods report a result, while the throwing methods reject bad arguments or
 * the wrong thread.
 */
package com.nornera.android.core.util;

import android.os.Build;
import android.os.Looper;

import com.nornera.android.core.communication.AuthenticationId;

import java.util.List;

/**
 * <p>Checks of values, platform and thread.</p>
 */
public final class Validator
{

	/**
	 * API level 14; isValidSDKVersion is false below it.
	 */
	private static final int MIN_SDK_VERSION = Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	private Validator()
	{
	}

	public static boolean isNullOrEmpty(String value)
	{
		return value == null || value.isEmpty();
	}

	public static boolean isNullOrEmpty(List<?> list)
	{
		return list == null || list.isEmpty();
	}

	public static boolean isAboveOrEqualsAndroid17()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public static boolean isValidSDKVersion()
	{
		return Build.VERSION.SDK_INT >= MIN_SDK_VERSION;
	}

	public static boolean isValidHttpUrl(String url)
	{
		if (isNullOrEmpty(url))
		{
			return false;
		}
		try
		{
			java.net.URI uri = new java.net.URI(url);
			String scheme = uri.getScheme();
			// The scheme check ignores case, and a host is required, so "http:/path" is rejected.
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && !isNullOrEmpty(
					uri.getHost());
		}
		catch (java.net.URISyntaxException e)
		{
			return false;
		}
	}

	/**
	 * @return True if the id holds a client id.
	 */
	public static boolean clientId(AuthenticationId authenticationId)
	{
		return authenticationId != null && !isNullOrEmpty(authenticationId.getClientId());
	}

	/**
	 * @throws IllegalStateException When not called on the main thread.
	 */
	public static void mainThread(String message)
	{
		// A thread without a looper gets null here, so it fails the check too.
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			throw new IllegalStateException(message + ": must be called on the main thread");
		}
	}

	/**
	 * @throws IllegalArgumentException When the value is null.
	 */
	public static void notNull(Object value, String name)
	{
		if (value == null)
		{
			throw new IllegalArgumentException(name + " must not be null");
		}
	}

	/**
	 * @throws IllegalArgumentException When the value is null or empty.
	 */
	public static void notNullNorEmpty(String value, String name)
	{
		// Empty strings are rejected as well as null.
		if (isNullOrEmpty(value))
		{
			throw new IllegalArgumentException(name + " must not be null nor empty");
		}
	}

}
