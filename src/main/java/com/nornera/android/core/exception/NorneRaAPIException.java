/*
 * HttpRequest and ErrorHandlerManager fall back to this type when an error answer names no type
 * that a handler turns into an exception.
 */
package com.nornera.android.core.exception;

/**
 * <p>An error reported by, or while using, one of the SDK's public APIs.</p>
 */
public class NorneRaAPIException extends NorneRaException
{

	private static final long serialVersionUID = 1L;

	public NorneRaAPIException(String message)
	{
		super(message);
	}

	public NorneRaAPIException(String message, Exception e)
	{
		super(message, e);
	}

}
