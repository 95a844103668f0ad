/*
 * Describes one loadable picture whose subclasses supply the data through openStream. It carries a
 * name and loading options fixed at construction, and it holds a bitmap once setBitmap is called.
 * TattooPicture reads getBitmap and isFlagged after TattooLoadTask.loadTattoo, treating isFlagged
 * as bitmap ownership and isFlagOne as its flip flag.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractPicture extends ThumbnailLoader
{
	private Bitmap bitmap;
	private boolean flagged;
	private Set<String> keys = new HashSet<String>();
	private String name;
	private boolean recyclable;
	private int sampleSize;
	private boolean flagOne;
	private boolean flagTwo;

	public AbstractPicture(String name, boolean recyclable, int sampleSize, boolean flagOne, boolean flagTwo)
	{
		this.name = name;
		this.recyclable = recyclable;
		this.sampleSize = sampleSize;
		this.flagOne = flagOne;
		this.flagTwo = flagTwo;
	}

	public boolean isValid()
	{
		return true;
	}

	public abstract InputStream openStream(Context context);

	public final void setBitmap(Bitmap bitmap, boolean flagged)
	{
		this.bitmap = bitmap;
		this.flagged = flagged;
	}

	public final Bitmap getBitmap()
	{
		return bitmap;
	}

	public final boolean isFlagged()
	{
		return flagged;
	}

	public final boolean isRecyclable()
	{
		return recyclable;
	}

	public final String getName()
	{
		return name;
	}

	public final int getSampleSize()
	{
		return sampleSize;
	}

	public final boolean isFlagOne()
	{
		return flagOne;
	}

	public final boolean isFlagTwo()
	{
		return flagTwo;
	}

	/**
	 * Returns the live set, so anything a caller adds or removes changes this picture's keys.
	 */
	public final Set<String> getKeys()
	{
		return keys;
	}
}
