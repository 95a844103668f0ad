/*
 * Request body that streams a file's bytes. The length is read from the file when the body is
 * built, so the file must not change size before writeTo runs. The file stream is closed even when
 * copying fails.
 */
package com.privito.sdk.network.http;

import android.support.annotation.NonNull;

import com.privito.sdk.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileBody extends Body {

    private final File file;

    public FileBody(@NonNull File file, @NonNull String contentType) {
        super(contentType, file.length());
        this.file = file;
    }

    @Override
    public void writeTo(@NonNull OutputStream out) throws IOException {
        final FileInputStream fileInputStream = new FileInputStream(file);
        try {
            IoUtils.copy(fileInputStream, out);
        } finally {
            IoUtils.closeQuietly(fileInputStream);
        }
    }
}
