/*
 * Wraps Android's Base64 codec and turns its unchecked failures into the checked
 * Base64CoderException.
 */
package com.privito.sdk.utils;

import android.util.Base64;

/**
 * Base64 (RFC 2045 alphabet) to and from bytes.
 */
public final class Base64Coder {

    private Base64Coder() {
    }

    public static byte[] decode(String text) throws Base64CoderException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new Base64CoderException("Invalid Base64 input", e);
        }
    }

    public static String encode(byte[] data) throws Base64CoderException {
        try {
            // DEFAULT output breaks lines every 76 characters and ends with a newline.
            return Base64.encodeToString(data, Base64.DEFAULT);
        } catch (NullPointerException e) {
            throw new Base64CoderException("No data to encode", e);
        }
    }
}
