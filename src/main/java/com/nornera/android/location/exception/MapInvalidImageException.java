/*
 * Checked exception raised while reading a map image, when its bytes cannot be read or hold no SVG
 * root element.
 */
package com.nornera.android.location.exception;

/**
 * The data of a retail map image is not an SVG image.
 */
public class MapInvalidImageException extends Exception {

    private final static long serialVersionUID = 1L;

    public MapInvalidImageException(String message) {
        super(message);
    }

    public MapInvalidImageException(String message, Throwable cause) {
        super(message, cause);
    }
}
