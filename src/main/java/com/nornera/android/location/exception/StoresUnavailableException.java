/*
 * Wraps the API failure that kept a retail's stores from loading; the cause must itself be an API
 * exception.
 */
package com.nornera.android.location.exception;

import com.nornera.android.core.exception.NorneRaAPIException;

/**
 * The stores of a retail could not be loaded.
 */
public class StoresUnavailableException extends NorneRaAPIException {

    private final static long serialVersionUID = 1L;

    public StoresUnavailableException(String message, NorneRaAPIException cause) {
        super(message, cause);
    }
}
