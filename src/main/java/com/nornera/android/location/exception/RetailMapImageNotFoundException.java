/*
 * Retail map error for a map whose image the maps server does not have; it carries only a message.
 */
package com.nornera.android.location.exception;

/**
 * The maps server has no image of the retail map.
 */
public class RetailMapImageNotFoundException extends RetailMapException {

    private final static long serialVersionUID = 1L;

    public RetailMapImageNotFoundException(String message) {
        super(message);
    }
}
