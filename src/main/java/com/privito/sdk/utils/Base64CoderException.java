/*
 * Checked error from Base64Coder that keeps the codec's own exception as its cause.
 */
package com.privito.sdk.utils;

/**
 * Text that is not valid Base64.
 */
public class Base64CoderException extends Exception {

    public Base64CoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
