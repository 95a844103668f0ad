/*
 * Retail error for a retail id the maps server does not know; it carries only a message.
 */
package com.nornera.android.location.exception;

/**
 * The maps server knows no retail with the asked id.
 */
public class RetailNotFoundException extends RetailException {

    private final static long serialVersionUID = 1L;

    public RetailNotFoundException(String message) {
        super(message);
    }
}
