/*
 * Checked exception outside the NorneRaException hierarchy; ConfigurationModel catches it when a
 * stored copy cannot be mapped into the model.
 */
package com.nornera.android.core.exception;

/**
 * <p>Thrown when JSON does not map onto a model.</p>
 */
public class InvalidMappingException extends Exception
{

	private static final long serialVersionUID = 1L;

	public InvalidMappingException(String message)
	{
		super(message);
	}

	public InvalidMappingException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
