/*
 * Checked exception for server answers that cannot be read, optionally carrying the underlying
 * cause.
 */
package com.privito.sdk.network.response;

/**
 * A server answer that could not be read.
 */
public class ResponseParseException extends Exception {

    public ResponseParseException(String message) {
        super(message);
    }

    public ResponseParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
