/*
 * A NorneRaException with only a message and no cause, for a request that ran out of time.
 */
package com.nornera.android.core.communication.exception;

import com.nornera.android.core.exception.NorneRaException;

/**
 * <p>A request did not finish in the given time.</p>
 */
public class TimeoutException extends NorneRaException
{

	private static final long serialVersionUID = 1L;

	public TimeoutException(String message)
	{
		super(message);
	}

}
