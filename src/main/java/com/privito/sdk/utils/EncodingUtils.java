/*
 * Thin layer over Base64Coder that takes raw encoded bytes and reports failures as
 * EncodingException.
 */
package com.privito.sdk.utils;

import java.nio.charset.Charset;

/**
 * Text form of the bytes the SDK stores in its cache files (Base64, through Base64Coder); decode
 * reverses encode.
 */
public final class EncodingUtils {

    private static final Charset ASCII = Charset.forName("US-ASCII");

    private EncodingUtils() {
    }

    public static String encode(byte[] bytes) throws EncodingException {
        try {
            return Base64Coder.encode(bytes);
        } catch (Base64CoderException e) {
            throw new EncodingException("Can't encode", e);
        }
    }

    public static byte[] decode(byte[] encoded) throws EncodingException {
        try {
            // Base64 text is pure ASCII, so the bytes are read as US-ASCII before decoding.
            return Base64Coder.decode(new String(encoded, ASCII));
        } catch (Base64CoderException | RuntimeException e) {
            throw new EncodingException("Can't decode", e);
        }
    }
}
