/*
 * Appends batches of signals to a file, one encoded line per batch, and offers the file as an HTTP
 * upload body. The writer and the StringFetcher encoder are created on the first non-empty append
 * and reused from then on; the encoder comes from the factory for this file's key. exists, size,
 * asHttpBody and delete work on the file on disk. The PrintWriter does not flush after each line,
 * so buffered lines are not on disk until flushed or closed.
 */
package com.privito.sdk.insights;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.List;

import com.privito.sdk.network.http.Body;
import com.privito.sdk.network.http.FileBody;

import org.json.JSONArray;
import org.json.JSONException;

class SignalsFile {

    @NonNull
    private final File file;
    @NonNull
    private final String key;
    @Nullable
    private StringFetcher encoder;
    @Nullable
    private PrintWriter writer;

    /**
     * The key is passed to the encoder factory and returned by getKey, which SignalsJob sends as a
     * request header.
     */
    SignalsFile(@NonNull File parent, @NonNull String name, @NonNull String key) {
        this.file = new File(parent, name);
        this.key = key;
    }

    @Nullable
    private static PrintWriter openWriter(@NonNull File file) throws IOException {
        @Nullable BufferedWriter bufferedWriter = null;
        @Nullable OutputStreamWriter outputStreamWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file, true), Charset.defaultCharset());
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            return new PrintWriter(bufferedWriter);
        } catch (Exception e) {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e2) {

                }
            } else if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e2) {

                }
            }
            throw e;
        }
    }

    @NonNull
    String getKey() {
        return key;
    }

    void append(List<Signal> signals, FetcherFactory encoderFactory) {
        // An empty list writes nothing and does not open the file.
        if (!signals.isEmpty()) {
            try {
                if (writer == null) {
                    writer = openWriter(file);
                }
                if (encoder == null) {
                    encoder = encoderFactory.create(key);
                }
            } catch (IOException e) {
                // If opening the file or creating the encoder fails, the whole batch is dropped,
                // and the next append tries again for whichever part is still null.
                return; // No logging
            }
            final JSONArray list = new JSONArray();
            for (Signal signal : signals) {
                try {
                    // A signal whose toJson fails is skipped; the rest of the batch is still
                    // written.
                    list.put(signal.toJson());
                } catch (JSONException e) {
                    // No logging
                }
            }
            try {
                // The batch becomes one JSON array string, which is encoded and written as a
                // single line; an IOException from fetch drops the batch.
                writer.println(encoder.fetch(list.toString()));
            } catch (IOException e) {
                // No logging
            }
        }
    }

    void close() {
        if (writer != null) {
            writer.close();
        }
    }

    boolean exists() {
        return file.exists() && file.canRead();
    }

    long size() {
        return file.length();
    }

    @Nullable
    Body asHttpBody() {
        // Gives null when the file is missing or unreadable; SignalsJob checks exists() before
        // calling this.
        return file.exists() && file.canRead() ? new FileBody(file, "application/x-privito-signals") : null;
    }

    boolean delete() {
        // True when the file is gone afterwards: it was already missing, delete succeeded, or it
        // disappeared between the checks.
        return !file.exists() || file.delete() || !file.exists();
    }
}
