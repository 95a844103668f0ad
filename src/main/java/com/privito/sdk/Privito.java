/*
 * Holds the SDK version string behind a private constructor, with sdkVersion as its only reader.
 */
package com.privito.sdk;

/**
 * Facts about this SDK.
 */
public final class Privito {

    private static final String SDK_VERSION = "4.0.0";

    private Privito() {
    }

    /**
     * The version sent with every ad request; the API paths are those of version 4 (/v4/handshake).
     */
    public static String sdkVersion() {
        return SDK_VERSION;
    }
}
