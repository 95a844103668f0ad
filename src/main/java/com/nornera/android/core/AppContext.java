/*
 * Keeps one application-wide Context in a volatile field, so every thread sees the latest value
 * set.
 */
package com.nornera.android.core;

import android.content.Context;

/**
 * <p>Holds the application context of the process for the SDK parts that are not handed one.</p>
 */
public final class AppContext
{

	private static volatile Context context;

	private AppContext()
	{
	}

	public static void set(Context context)
	{
		// A null argument is ignored, so once set the context can be replaced but never cleared;
		// get returns null until the first set.
		if (context != null)
		{
			AppContext.context = context.getApplicationContext() != null ? context
					.getApplicationContext() : context;
		}
	}

	public static Context get()
	{
		return context;
	}

}
