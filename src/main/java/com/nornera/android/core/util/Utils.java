/*
 * Small integer helpers.
 */
package com.nornera.android.core.util;

public final class Utils
{

	private Utils()
	{
	}

	public static boolean bitMaskContainsFlag(int bitMask, int flag)
	{
		// True only when every bit of flag is set: mask 0b0110 with flag 0b0010 is true, with
		// 0b0011 false. Flag 0 is always true.
		return (bitMask & flag) == flag;
	}

}
