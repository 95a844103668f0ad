/*
 * Immutable HTTP response assembled through its Builder, which fills defaults for anything not set
 * before creating the instance. Headers are copied into an unmodifiable map, and the body is a
 * Content whose get supplies the value returned as T.
 */
package com.privito.sdk.network.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HttpResponse<T> {
    private final int statusCode;
    private final long totalSize;
    private final String reasonPhrase;
    private final Map<String, String> headers;
    private final String contentType;
    private final Content<?> body;

    private HttpResponse(@NonNull Content<?> responseContent, int statusCode, long totalSize,
                     @Nullable String reasonPhrase, @NonNull Map<String, String> headers,
                     @Nullable String contentType) {
        this.body = responseContent;
        this.statusCode = statusCode;
        this.totalSize = totalSize;
        this.reasonPhrase = reasonPhrase;
        // Copying before wrapping means later changes to the builder's map cannot reach this
        // response.
        this.headers = Collections.unmodifiableMap(new HashMap<>(headers));
        this.contentType = contentType;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Nullable
    public T getBody() {
        // Returns the value of the content's get as T. A response built without a body gives null
        // through EmptyContent.
        return (T) body.get();
    }

    @Nullable
    public String getHeader(@NonNull String name) {
        // Lookup is an exact HashMap match, so the name must use the same case as the stored key.
        return headers.get(name);
    }

    public final static class Builder {
        private Content<?> body;
        private Integer statusCode;
        private Long totalSize;
        private String reasonPhrase;
        private Map<String, String> headers;
        private String contentType;

        @NonNull
        public final Builder setBody(@Nullable Content<?> responseContent) {
            this.body = responseContent;
            return this;
        }

        @NonNull
        public final Builder setStatusCode(@Nullable Integer statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        @NonNull
        public final Builder setTotalSize(@Nullable Integer totalSize) {
            // Widened from int to long. Null leaves the size unset so that build applies its
            // default.
            this.totalSize = totalSize == null ? null : (long) totalSize;
            return this;
        }

        @NonNull
        public final Builder setReasonPhrase(@Nullable String reasonPhrase) {
            this.reasonPhrase = reasonPhrase;
            return this;
        }

        @NonNull
        public final Builder setHeaders(@Nullable Map<String, String> headers) {
            // Copied, so the caller may change its map after this call.
            this.headers = headers == null ? null : new HashMap<>(headers);
            return this;
        }

        @NonNull
        public final Builder setContentType(@Nullable String contentType) {
            this.contentType = contentType;
            return this;
        }

        @NonNull
        public final HttpResponse build() {
            // Defaults are status 0, total size -1, no headers and an empty body, while reason
            // phrase and content type may stay null. The defaults are written into the builder's
            // own fields, so a second build sees them as already set.
            if (statusCode == null) {
                statusCode = 0;
            }
            if (totalSize == null) {
                totalSize = -1L;
            }
            if (headers == null) {
                headers = Collections.emptyMap();
            }
            if (body == null) {
                body = new EmptyContent();
            }
            return new HttpResponse(
                    body,
                    statusCode,
                    totalSize,
                    reasonPhrase,
                    headers,
                    contentType
            );
        }

        /**
         * Body used when none was set; its get always returns null.
         */
        static class EmptyContent implements Content<Object> {
            private EmptyContent() {
            }

            @Nullable
            @Override
            public Object get() {
                return null;
            }
        }
    }
}
