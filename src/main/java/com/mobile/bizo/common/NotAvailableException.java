/*
 * Unchecked exception with the usual four constructors, so it can be thrown without a throws
 * clause and can carry a cause.
 */
package com.mobile.bizo.common;

public class NotAvailableException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public NotAvailableException() { }
	
	public NotAvailableException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NotAvailableException(String detailMessage) {
		super(detailMessage);
	}

	public NotAvailableException(Throwable throwable) {
		super(throwable);
	}
}
