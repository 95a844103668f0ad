/*
 * Downloads a media URL into MediaStorage and, as a Loader.Loadable, exposes the string that
 * cacheStream returns as the load result. load fetches only http and https URIs; for any other
 * scheme, or for a reply outside 2xx, result stays null and load throws IOException. HttpFetcher
 * issues the request and passes ResponseParser to the HTTP client, which turns the status and
 * stream into a StringResponse whose value comes back as the response body.
 */
package com.privito.sdk.network;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.network.http.Content;
import com.privito.sdk.network.http.ContentFactory;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.http.HttpResponse;
import com.privito.sdk.network.http.Request;
import com.privito.sdk.utils.MediaStorage;

import java.io.IOException;
import java.io.InputStream;

@Keep
public class MediaStorageLoadable implements Loader.Loadable {
    private final MediaStorage mediaStorage;
    private final String url;
    /**
     * volatile, so a value written by load on one thread is visible to threads calling getResult.
     */
    private volatile String result;
    /**
     * Set by cancelLoad and reported by isLoadCanceled; volatile for visibility across threads.
     */
    private volatile boolean isCanceled;

    public MediaStorageLoadable(final MediaStorage mediaStorage, final String url) {
        this.mediaStorage = mediaStorage;
        this.url = url;
    }

    public String getResult() {
        return result;
    }

    @Override
    public void cancelLoad() {
        isCanceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return isCanceled;
    }

    @Override
    public void load() throws IOException, InterruptedException {
        final Uri uri = Uri.parse(url);
        if (HttpFetcher.isHttpUri(uri)) {
            result = HttpFetcher.fetchString(mediaStorage, uri);
        }
        // Covers both failure paths: a non-http scheme skips the fetch, and a non-2xx status
        // leaves the body null.
        if (result == null) {
            throw new IOException("Failed to decode stream.");
        }
    }

    static final class HttpFetcher {
        static boolean isHttpUri(@NonNull final Uri uri) {
            // The comparison is exact, so an uppercase scheme string does not match.
            final String scheme = uri.getScheme();
            return "http".equals(scheme) || "https".equals(scheme);
        }

        @Nullable
        static String fetchString(@NonNull final MediaStorage mediaStorage, @NonNull final Uri uri) throws IOException {
            // A new client is created for every fetch.
            final HttpClient httpClient = new HttpClient(false);
            final String url = uri.toString();
            final HttpResponse<String> response = httpClient.execute(
                    new Request.Builder()
                            .setUrl(url)
                            .build(),
                    new ResponseParser(mediaStorage, url)
            );
            return response.getBody();
        }
    }

    static final class ResponseParser implements ContentFactory<String> {
        private final MediaStorage mediaStorage;
        private final String url;

        ResponseParser(@NonNull final MediaStorage mediaStorage, @NonNull final String url) {
            this.mediaStorage = mediaStorage;
            this.url = url;
        }

        /**
         * Called by the HTTP client with the status and stream, so caching happens inside response
         * handling and the body that comes back is already the cacheStream result.
         */
        @Override
        public final Content<String> createContent(
                final int statusCode,
                @Nullable final InputStream inputStream)
                throws IOException {
            return new StringResponse(
                    mediaStorage,
                    url,
                    statusCode,
                    inputStream);
        }

        static final class StringResponse implements Content<String> {
            private final String result;

            private StringResponse(
                    @NonNull final MediaStorage mediaStorage,
                    @NonNull final String url,
                    final int statusCode,
                    @Nullable final InputStream inputStream)
                    throws IOException {
                // only a 2xx response is stored
                if (statusCode >= 200 && statusCode < 300) {
                    // The value cacheStream returns, not the raw content, becomes what load
                    // reports as result; the stream is passed through as received, even if null.
                    result = mediaStorage.cacheStream(inputStream, url);
                } else {
                    result = null;
                }
            }

            @Nullable
            @Override
            public final String get() {
                return result;
            }
        }
    }
}
