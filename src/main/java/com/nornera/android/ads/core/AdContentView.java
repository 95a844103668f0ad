/*
 * Frame layout that hosts an ad's content and carries a playing flag. The flag is true from
 * creation and stays true until its content sets it false while paused.
 */
package com.nornera.android.ads.core;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * <p>The view that shows an ad's content. Its ad counts as playing unless its content is paused,
 * for example a video stopped by the user.</p>
 */
public class AdContentView extends FrameLayout
{

	private boolean adPlaying = true;

	public AdContentView(Context context)
	{
		super(context);
	}

	public boolean isAdPlaying()
	{
		return adPlaying;
	}

	public void setAdPlaying(boolean adPlaying)
	{
		this.adPlaying = adPlaying;
	}

}
