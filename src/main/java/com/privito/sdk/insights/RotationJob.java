/*
 * Rotates the encryption key once the configuration says it is ready. The current key loses its id
 * and expiry. Its entry in the key list gets a keep time of current uptime plus the
 * collected-signals TTL. The result is then saved; nothing happens without a current key.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.os.SystemClock;

class RotationJob implements Runnable {

    private final Context context;

    RotationJob(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Configuration configuration = ConfigurationStore.load(context);

        if (configuration.encryptionKey != null && configuration.isReadyForRotation()) {
            Configuration.ConfigurationBuilder builder = configuration.newBuilder()
                    .setEncryptionKey(configuration.encryptionKey.toBuilder()
                            .setId(null).setExpiredMillis(null))
                    .setEncryptionKeysBuilder(new Configuration.EncryptionKeys(configuration.encryptionKeys).toBuilder()
                            .replaceKey(configuration.encryptionKey.toBuilder()
                                    .setKeepMillis(SystemClock.uptimeMillis() + configuration.collectedSignalsTtlMillis)));

            ConfigurationStore.save(context, builder.build());
        }
    }
}
