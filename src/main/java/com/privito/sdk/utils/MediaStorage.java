/*
 * cacheStream writes a download into a file named from the URL's hash and returns its file URI.
 * getCachedUrl maps the same URL to the same file through fileFor, and returns its URI only when
 * that file exists.
 */
package com.privito.sdk.utils;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keeps downloaded media (VAST video files) in the app's cache directory, one file per URL.
 */
public class MediaStorage {

    private static final String DIRECTORY = "privito_media";

    private final File directory;

    public MediaStorage(@NonNull Context context) {
        directory = new File(context.getCacheDir(), DIRECTORY);
    }

    /**
     * Stores the stream under the URL and returns the local file's URI.
     */
    @NonNull
    public String cacheStream(@Nullable InputStream inputStream, @NonNull String url) throws IOException {
        if (inputStream == null) {
            throw new IOException("No content for " + url);
        }
        // Created on demand, since the cache directory can be cleared while the app runs.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Can't create " + directory);
        }
        final File target = fileFor(url);
        // Writes go to a temp name and are renamed at the end, so getCachedUrl never sees a
        // half-written file under the final name.
        final File temp = new File(directory, target.getName() + ".tmp");
        final OutputStream out = new FileOutputStream(temp);
        try {
            // The input stream is not closed here, so the caller must close it.
            IoUtils.copy(inputStream, out);
        } finally {
            IoUtils.closeQuietly(out);
        }
        if (!temp.renameTo(target)) {
            // The temp file is removed before failing.
            temp.delete();
            throw new IOException("Can't store " + target);
        }
        return Uri.fromFile(target).toString();
    }

    /**
     * The local file's URI when the URL is cached, else null.
     */
    @Nullable
    public String getCachedUrl(@Nullable String url) {
        if (url == null) {
            return null;
        }
        final File file = fileFor(url);
        return file.isFile() ? Uri.fromFile(file).toString() : null;
    }

    private File fileFor(String url) {
        try {
            // SHA-1 of the UTF-8 URL as 40 lowercase hex characters, two per byte, so any URL
            // gives a fixed-length name that is valid as a file name.
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
            final StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }
            return new File(directory, name.toString());
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
