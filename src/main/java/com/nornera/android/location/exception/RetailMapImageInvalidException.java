/*
 * Raised by IndoorMapView.loadRetailMap when the map image is missing or declares a width or
 * height of zero or less.
 */
package com.nornera.android.location.exception;

import com.nornera.android.core.exception.NorneRaAPIException;

/**
 * The map image cannot be shown by the indoor map view.
 */
public class RetailMapImageInvalidException extends NorneRaAPIException {

    private final static long serialVersionUID = 1L;

    public RetailMapImageInvalidException(String message) {
        super(message);
    }
}
