/*
 * Instances are made only through Builder, which fills a default name, endpoint and timeout, so
 * name and endpoint are never null in a built object. The fields are final and package-private, so
 * code in this package reads them directly. equals and hashCode use the same four fields, and both
 * treat a null storageDir as a value of its own.
 */
package com.privito.sdk.insights;

import android.text.TextUtils;

import java.io.File;

/**
 * Immutable settings for the dispatcher; equals decides whether updateConfig rebuilds the
 * components.
 */
public final class Config {

    final String name;
    final String endpoint;
    final int timeout;
    final File storageDir;

    /**
     * Private, so every instance passes through Builder.build and the non-null fields that equals
     * and hashCode rely on are assured.
     */
    private Config(String name, String endpoint, int timeout, File storageDir) {
        this.name = name;
        this.endpoint = endpoint;
        this.timeout = timeout;
        this.storageDir = storageDir;
    }

    @Override
    public final boolean equals(Object o) {
        // Configs are equal when timeout, name, endpoint and storage directory all match.
        return this == o || o instanceof Config && fieldsEqual((Config) o);

    }

    @Override
    public final int hashCode() {
        // name and endpoint are never null after Builder.build, so they are hashed without null
        // checks.
        int result = name.hashCode();
        result = 31 * result + endpoint.hashCode();
        result = 31 * result + timeout;
        result = 31 * result + (storageDir != null ? storageDir.hashCode() : 0);
        return result;
    }


    private boolean fieldsEqual(Config config) {
        // Two null storage directories count as equal; a null and a non-null one do not.
        return timeout == config.timeout &&
                name.equals(config.name) && endpoint.equals(config.endpoint) &&
                (storageDir != null ? storageDir.equals(config.storageDir) : config.storageDir == null);
    }


    /**
     * Mutable and reusable: build writes its defaults into the builder's own fields, so a second
     * build gives an equal Config.
     */
    public static class Builder {

        private String name;
        private String endpoint;
        /**
         * Boxed, so an unset timeout (null) can be told apart from an explicit value.
         */
        private Integer timeout;
        private File storageDir;

        public Builder setEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Config build() {
            // An empty name or endpoint is treated like an unset one and replaced with the
            // default.
            if (TextUtils.isEmpty(name)) {
                name = "Sdk_Insights";
            }
            if (TextUtils.isEmpty(endpoint)) {
                endpoint = "https://signals.sdk.example/v1/config";
            }
            // Timeout defaults to 60000, handed to HttpClient unchanged.
            if (timeout == null) {
                timeout = 60000;
            }

            // storageDir stays null unless set, and equals and hashCode allow for that.
            return new Config(name, endpoint, timeout, storageDir);
        }
    }
}
