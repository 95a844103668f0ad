/*
 * Uploads the signal files of expired encryption keys and stores the resulting key set back in the
 * Configuration. run needs a visitor id and a configuration whose isUploadable is true.
 * sendSignals walks each key. Unexpired keys are kept unchanged, and expired keys with no readable
 * file are dropped. An expired key whose isKept is false has its file deleted and is dropped.
 * Every other expired key is PUT to the endpoint: success deletes the file and drops the key,
 * while failure keeps the key with a higher failure count and a later expiry.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import com.privito.sdk.Privito;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.http.Method;
import com.privito.sdk.network.http.Request;
import com.privito.sdk.network.http.HttpResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The {@link Runnable} for sending the signals
 */
class SignalsJob implements Runnable {

    @NonNull
    private final Context context; // Application Context
    @NonNull
    private final HttpClient httpClient;
    @NonNull
    private final SignalsStorage storage;

    SignalsJob(@NonNull Context context, @NonNull HttpClient httpClient, @NonNull SignalsStorage storage) {
        // The application context is kept so the job does not hold a shorter-lived context, such
        // as an Activity, between runs.
        this.context = context.getApplicationContext();
        this.httpClient = httpClient;
        this.storage = storage;
    }

    @Override
    public void run() {
        @Nullable VisitorId loaded = VisitorIdStorage.load(context);
        if (loaded != null) {
            final Configuration configuration = ConfigurationStore.load(context);
            if (configuration.isUploadable()) {
                final Configuration newConfiguration = uploadConfig(loaded, configuration);
                // Saved even when every upload failed, so failure counts and backoff expiries
                // persist.
                ConfigurationStore.save(context, newConfiguration);
            }
        }
    }

    @NonNull
    Configuration uploadConfig(@NonNull VisitorId visitorId, @NonNull Configuration configuration) {
        // Base request shared by every upload; sendSignals copies it for each key to add the key
        // header and the file body.
        final Request request = new Request.Builder()
                .setMethod(Method.PUT)
                .setUrl(configuration.endpointUrl)
                .addHeader("Privito-Visitor-Id", visitorId.value)
                .addHeader("Privito-Visitor-Id-Type", visitorId.type.name())
                .addHeader("Privito-App-Bundle", visitorId.packageName)
                .addHeader("Privito-Sdk-Version", Privito.sdkVersion())
                .build();
        // Only the encryption keys are replaced; the builder carries the other configuration
        // fields over.
        return configuration.newBuilder().setEncryptionKeys(sendSignals(request, configuration.encryptionKeys)).build();
    }

    @NonNull
    private Set<EncryptionKey> sendSignals(@NonNull Request request, @NonNull Set<EncryptionKey> encryptionKeys) {
        final Set<EncryptionKey> newEncryptionKeys = new HashSet<>();
        for (EncryptionKey encryptionKey : encryptionKeys) {
            // Keys that have not expired are not uploaded, so their files keep collecting signals.
            if (!encryptionKey.isExpired()) {
                newEncryptionKeys.add(encryptionKey);
                continue;
            }
            @Nullable final SignalsFile signalsFile = storage.openSignals(encryptionKey);
            // An expired key whose file cannot be opened or read is dropped from the set without a
            // request.
            if (signalsFile == null || !signalsFile.exists()) {
                continue;
            }
            // An expired key that is no longer kept has its file deleted without upload and is
            // left out of the set.
            if (!encryptionKey.isKept()) {
                Logger.logPrivate(String.format("Insights | SignalsJob | Expired | Encryption key: %s, signals file size: %s", encryptionKey.key, Formatter.formatFileSize(context, signalsFile.size())));
                storage.deleteSignals(encryptionKey);
                continue;
            }
            try {
                final HttpResponse response = httpClient.execute(request.newBuilder()
                        .addHeader("Privito-Signals-Encryption-Key", signalsFile.getKey())
                        .setBody(signalsFile.asHttpBody())
                        .build());
                final int statusCode = response.getStatusCode();
                Logger.logPrivate(String.format("Insights | SignalsJob | Sending | Encryption key: %s, file size: %s, ttl would expire in: %s | Response code: %s", encryptionKey.key, Formatter.formatFileSize(context, signalsFile.size()), DateUtils.formatElapsedTime(encryptionKey.getKeepDelay() / 1000), statusCode));
                // 422 counts as done along with every status below 400, so a body rejected as
                // unprocessable is deleted instead of being sent again.
                if (statusCode < 400 || statusCode == 422) {
                    storage.deleteSignals(encryptionKey);
                    continue;
                }
            } catch (IOException e) {
                // No logging
            }
            // Failed upload: keep the key and retry later with a growing delay
            final EncryptionKey newEncryptionKey = encryptionKey.toBuilder()
                    .setNumFailures(encryptionKey.numFailures + 1)
                    .setExpiredMillis(SystemClock.uptimeMillis() + new Backoff(encryptionKey.numFailures + 1, encryptionKey.ttlMillis).delayMillis())
                    .build();
            // If build yields null, the key is left out of the returned set.
            if (newEncryptionKey != null) {
                newEncryptionKeys.add(newEncryptionKey);
            }
        }
        // Keys missing from this set are removed from the stored configuration once run saves it.
        return newEncryptionKeys;
    }
}
