/*
 * A WebView with JavaScript switched on from construction that refuses to run scripts once
 * destroyed.
 */
package com.nornera.android.ads.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

/**
 * <p>The WebView that runs HTML and MRAID ads.</p>
 */
public class NorneRaWebView extends WebView
{

	/**
	 * Set by destroy and never cleared; executeJavascript checks it before each script.
	 */
	private boolean destroyed;

	@SuppressLint("SetJavaScriptEnabled")
	public NorneRaWebView(Context context)
	{
		super(context);
		getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * @return False when the view was destroyed and the script was not run.
	 */
	public boolean executeJavascript(String script)
	{
		if (destroyed)
		{
			return false;
		}
		// evaluateJavascript exists from KitKat on; older versions run the script through a
		// javascript: URL instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			evaluateJavascript(script, null);
		}
		else
		{
			loadUrl("javascript:" + script);
		}
		return true;
	}

	@Override
	public void destroy()
	{
		destroyed = true;
		super.destroy();
	}

}
