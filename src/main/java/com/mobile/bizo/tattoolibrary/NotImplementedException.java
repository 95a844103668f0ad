/*
 * An unchecked exception with a fixed message, so callers need not declare it.
 */
package com.mobile.bizo.tattoolibrary;

/**
 * Thrown by the TattooLibraryApp getters that the concrete app must override.
 */
public class NotImplementedException extends RuntimeException {
	public NotImplementedException() {
		super("Must be overridden by the application");
	}
}
