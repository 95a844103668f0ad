/*
 * Checked error from EncodingUtils, with the Base64 failure as its cause.
 */
package com.privito.sdk.utils;

/**
 * Data could not be encoded or decoded by EncodingUtils.
 */
public class EncodingException extends Exception {

    public EncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
