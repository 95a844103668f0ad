/*
 * Retail map error for a map id the maps server does not know; it carries only a message.
 */
package com.nornera.android.location.exception;

/**
 * The maps server knows no retail map with the asked id.
 */
public class RetailMapNotFoundException extends RetailMapException {

    private final static long serialVersionUID = 1L;

    public RetailMapNotFoundException(String message) {
        super(message);
    }
}
