/*
 * An API exception for a floor the retail does not have.
 */
package com.nornera.android.location.exception;

import com.nornera.android.core.exception.NorneRaAPIException;

/**
 * The retail has no floor at the asked position.
 */
public class InvalidFloorException extends NorneRaAPIException {

    private final static long serialVersionUID = 1L;

    public InvalidFloorException(String message) {
        super(message);
    }
}
