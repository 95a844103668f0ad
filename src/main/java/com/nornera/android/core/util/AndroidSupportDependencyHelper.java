/*
 * Checks once per process whether the support RecyclerView class can be loaded, and caches the
 * answer.
 */
package com.nornera.android.core.util;

public final class AndroidSupportDependencyHelper
{

	private static Boolean recyclerViewAvailable;

	private AndroidSupportDependencyHelper()
	{
	}

	/**
	 * @return True if the app ships the support library's RecyclerView.
	 */
	public static boolean isRecyclerViewAvailable()
	{
		if (recyclerViewAvailable == null)
		{
			try
			{
				Class.forName("android.support.v7.widget.RecyclerView");
				recyclerViewAvailable = true;
			}
			catch (ClassNotFoundException | LinkageError e)
			{
				recyclerViewAvailable = false;
			}
		}
		return recyclerViewAvailable;
	}

}
