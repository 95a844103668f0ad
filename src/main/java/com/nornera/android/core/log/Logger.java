/*
 * Builds log tags by prefixing the class's simple name.
 */
package com.nornera.android.core.log;

/**
 * <p>Builds the log tags of the SDK's classes.</p>
 */
public final class Logger
{

	private static final int MAX_TAG_LENGTH = 23;

	private Logger()
	{
	}

	public static String makeTag(Class<?> clazz)
	{
		String tag = "NorneRa." + clazz.getSimpleName();
		// Cut to 23 characters, the tag length limit of older Android releases.
		return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
	}

}
