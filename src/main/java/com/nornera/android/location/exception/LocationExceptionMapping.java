/*
 * Narrows any SDK exception to the public API exception type.
 */
package com.nornera.android.location.exception;

import com.nornera.android.core.exception.NorneRaAPIException;
import com.nornera.android.core.exception.NorneRaException;

/**
 * Gives the public API exception for any SDK exception.
 */
public final class LocationExceptionMapping {

    private LocationExceptionMapping() {
    }

    public static NorneRaAPIException parseException(NorneRaException exception) {
        if (exception instanceof NorneRaAPIException) {
            // API exceptions are returned unchanged.
            return (NorneRaAPIException) exception;
        }
        // Other exceptions are wrapped, keeping their message and the original as the cause.
        return new NorneRaAPIException(exception.getMessage(), exception);
    }
}
