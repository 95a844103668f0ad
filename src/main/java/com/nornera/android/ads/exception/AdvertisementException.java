/*
 * Checked NorneRaException that AdValidator throws, with a message naming the ad and what it
 * lacks.
 */
package com.nornera.android.ads.exception;

import com.nornera.android.core.exception.NorneRaException;

/**
 * <p>An ad that lacks what its type needs.</p>
 */
public class AdvertisementException extends NorneRaException
{

	private static final long serialVersionUID = 1L;

	public AdvertisementException(String message)
	{
		super(message);
	}

}
