/*
 * Wraps the failure that kept a retail's navigation graph from loading and keeps it as the cause,
 * so the underlying error and its message stay reachable.
 */
package com.nornera.android.location.exception;

import com.nornera.android.core.exception.NorneRaAPIException;
import com.nornera.android.core.exception.NorneRaException;

/**
 * The navigation graph of a retail could not be loaded.
 */
public class RouteUnavailableException extends NorneRaAPIException {

    private final static long serialVersionUID = 1L;

    public RouteUnavailableException(String message, NorneRaException cause) {
        super(message, cause);
    }
}
