/*
 * Wraps any throwable, using its toString() as the message, or "Unhandled error" when the cause is
 * null.
 */
package com.nornera.android.core.exception;

/**
 * <p>Wraps a throwable that the SDK did not expect.</p>
 */
public class NorneRaUnhandledException extends NorneRaException
{

	private static final long serialVersionUID = 1L;

	public NorneRaUnhandledException(Throwable cause)
	{
		super(cause == null ? "Unhandled error" : cause.toString(), cause);
	}

}
