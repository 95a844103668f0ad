/*
 * Marks a request that failed without an HTTP answer; HttpRequest creates it with the IOException
 * as the cause.
 */
package com.nornera.android.core.communication.exception;

import com.nornera.android.core.exception.NorneRaException;

/**
 * <p>The server could not be reached or the connection broke.</p>
 */
public class NetworkException extends NorneRaException
{

	private static final long serialVersionUID = 1L;

	public NetworkException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
