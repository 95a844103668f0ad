/*
 * Immutable HTTP request description made through its Builder. build checks the URL, fills
 * defaults and copies the headers into an unmodifiable map. newBuilder starts a Builder from an
 * existing request, so a changed copy can be built without touching the original.
 */
package com.privito.sdk.network.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Request {

    private final String url;
    private final Map<String, String> headers;
    private final Method method;
    private final Body body;

    private Request(@NonNull String url, @NonNull Method method,
                     @NonNull Map<String, String> headers, @Nullable Body body) {
        this.url = url;
        this.method = method;
        // Copying before wrapping keeps the request unaffected by later edits to the builder's
        // map.
        this.headers = Collections.unmodifiableMap(new HashMap<>(headers));
        this.body = body;
    }

    @NonNull
    public final String getUrl() {
        return url;
    }

    @NonNull
    public final Method getMethod() {
        return method;
    }

    @NonNull
    public final Map<String, String> getHeaders() {
        return headers;
    }

    @Nullable
    public final Body getBody() {
        return body;
    }

    @NonNull
    public final Builder newBuilder() {
        return new Builder(this);
    }

    public final static class Builder {
        private String url;
        private Map<String, String> headers;
        private Method method;
        private Body body;

        public Builder() {
        }

        public Builder(@NonNull Request request) {
            this.url = request.url;
            this.method = request.method;
            // A fresh map, so headers added to this builder do not change the source request.
            this.headers = new HashMap<>(request.headers);
            this.body = request.body;
        }

        @NonNull
        public final Builder setUrl(@NonNull String url) {
            this.url = url;
            return this;
        }

        @NonNull
        public final Builder setMethod(@NonNull Method method) {
            this.method = method;
            return this;
        }

        @NonNull
        public final Builder setBody(@Nullable Body body) {
            this.body = body;
            return this;
        }

        @NonNull
        public final Builder addHeader(@NonNull String key, @NonNull String value) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            // Adding the same key again replaces the earlier value.
            headers.put(key, value);
            return this;
        }

        @NonNull
        public final Request build() {
            // A null or empty URL fails here with IllegalArgumentException, while every other
            // field has a default.
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("url");
            }
            if (method == null) {
                // Method defaults to GET and headers to an empty map, and the body may stay null.
                method = Method.GET;
            }
            if (headers == null) {
                headers = Collections.emptyMap();
            }
            return new Request(url, method, headers, body);
        }
    }
}
