/*
 * Maps each EncryptionKey to a SignalsFile named after the key's id inside one private directory
 * that is created on demand. openSignals and deleteSignals both go through openFile, which makes
 * sure the directory exists. When it cannot be created, openSignals gives null and deleteSignals
 * does nothing.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

class SignalsStorage {

    @NonNull
    private final File mDirectory;

    SignalsStorage(@NonNull Context context, @Nullable File directory) {
        if (directory == null) {
            // With no directory given, getDir supplies an app-private directory and creates it if
            // it is absent.
            mDirectory = context.getDir("com_privito_insights", Context.MODE_PRIVATE);
        } else {
            mDirectory = directory;
        }
    }

    @Nullable
    SignalsFile openSignals(@NonNull EncryptionKey key) {
        @Nullable SignalsFile signalsFile = null;
        try {
            signalsFile = openFile(key.id, key.key);
        } catch (IOException e) {

        }
        return signalsFile;
    }

    void deleteSignals(@NonNull EncryptionKey key) {
        try {
            final SignalsFile signalsFile = openFile(key.id, key.key);
            // The result of delete is ignored, so a file that cannot be deleted stays on disk.
            signalsFile.delete();
        } catch (IOException e) {

        }
    }

    @NonNull
    private SignalsFile openFile(@NonNull String name, @NonNull String key) throws IOException {
        // The second isDirectory check covers the directory being created by someone else between
        // the first check and mkdirs.
        if (!mDirectory.isDirectory() && !mDirectory.mkdirs()) {
            if (!mDirectory.isDirectory()) {
                throw new IOException("Failure to open [" + mDirectory + "]");
            }
        }
        return new SignalsFile(mDirectory, name, key);
    }
}
