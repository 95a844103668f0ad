package com.nornera.android.core.exception;

/**
 * <p>Turns the error type a server sends into an exception.</p>
 */
public interface ErrorHandler
{

	/**
	 * @param type The error type's prefix, before the first '.'.
	 * @return True if this handler knows the type.
	 */
	boolean shouldHandler(String type);

	/**
	 * @param type The full error type.
	 * @throws NorneRaException Always, the exception for the type.
	 */
	void handle(String type) throws NorneRaException;

}
