/*
 * File-writing and reading helpers built on IoUtils.
 */
package com.privito.sdk.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for the SDK's cache files.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Writes the whole stream into the file, replacing it; the stream is left open.
     */
    public static void writeToFile(File file, InputStream in) throws IOException {
        // FileOutputStream truncates an existing file, and a failed copy leaves the bytes written
        // so far.
        final OutputStream out = new FileOutputStream(file);
        try {
            IoUtils.copy(in, out);
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        // Reads to the end of the stream through IoUtils and leaves the stream open.
        return IoUtils.readBytes(in);
    }
}
