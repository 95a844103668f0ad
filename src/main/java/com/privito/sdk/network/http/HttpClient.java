/*
 * Sends one HTTP request over HttpURLConnection and turns the reply into an HttpResponse, whose
 * body is built by a ContentFactory that defaults to a UTF-8 string. execute() starts a RealChain
 * at index 0. Each chain either hands the request to the next interceptor with index + 1 or, when
 * there are no interceptors left, performs the real network call. The network step opens the
 * connection, writes the body, reads the status, headers and body, and always closes the stream
 * and disconnects. HTTPS connections use the TlsSocketFactory chosen in the constructor, and one
 * timeout covers both connecting and reading.
 */
package com.privito.sdk.network.http;

import android.net.SSLSessionCache;
import android.os.Build;
import android.support.annotation.NonNull;

import com.privito.sdk.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpClient {
    /**
     * In milliseconds, used for both the connect and read timeouts; the convenience constructors
     * pass 15_000, which is 15 seconds.
     */
    private final int timeout;
    private final TlsSocketFactory socketFactory;
    private List<Interceptor> interceptors;
    private boolean executed;

    public HttpClient() {
        this(true);
    }

    public HttpClient(boolean secure) {
        this(15_000, null, secure);
    }

    public HttpClient(int connectionTimeout) {
        this(connectionTimeout, null, true);
    }

    public HttpClient(int socketOperationTimeout, SSLSessionCache sslSessionCache, boolean secure) {
        this.timeout = socketOperationTimeout;
        if (secure) {
            socketFactory = TlsSocketFactory.getDefault(socketOperationTimeout, sslSessionCache);
        } else {
            socketFactory = TlsSocketFactory.getInsecure(socketOperationTimeout, sslSessionCache);
        }
    }

    public HttpResponse<String> execute(@NonNull Request request) throws IOException {
        return this.execute(request, new StringFactory());
    }

    public <T> HttpResponse<T> execute(@NonNull Request request, @NonNull ContentFactory<T> contentFactory)
            throws IOException {
        if (!executed) {
            executed = true;
        }
        return new RealChain(0, request, contentFactory).proceed(request, contentFactory);
    }

    @NonNull
    HttpURLConnection openConnection(@NonNull Request request) throws IOException {
        final URL mURL = new URL(request.getUrl());
        final HttpURLConnection connection = (HttpURLConnection) mURL.openConnection();
        connection.setRequestMethod(request.getMethod().toString());

        // Below Lollipop, each request asks the server to close the connection after the reply, so
        // no connection is kept open for reuse.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            connection.setRequestProperty("Connection", "Close");
        }
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoInput(true);
        connection.setUseCaches(false);

        // apply socket factory
        if ("https".equals(mURL.getProtocol())) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
        }

        // Redirects are not followed, so a 3xx status and its Location header are returned to the
        // caller unchanged.
        connection.setInstanceFollowRedirects(false);

        // Caller headers are applied before the body headers, so when a body is present its
        // Content-Length and Content-Type replace any values set in the request.
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        final Body body = request.getBody();
        if (body != null) {
            // The length comes from the Body, so it must equal the number of bytes writeTo
            // actually writes.
            connection.setRequestProperty("Content-Length", String.valueOf(body.getContentLength()));
            connection.setRequestProperty("Content-Type", body.getContentType());
            connection.setDoOutput(true);
        }

        return connection;
    }

    /**
     * One step of the interceptor chain; index names the interceptor that runs next, and a chain
     * whose index is at or past the list size performs the network call.
     */
    class RealChain implements Interceptor.Chain {

        private final int index;
        private final Request request;
        private final ContentFactory<?> factory;

        RealChain(int index, Request request, ContentFactory<?> factory) {
            this.index = index;
            this.request = request;
            this.factory = factory;
        }

        @NonNull
        public HttpResponse proceed(@NonNull Request request, @NonNull ContentFactory<?> factory)
                throws IOException {
            final HttpResponse response;
            if (interceptors == null || index >= interceptors.size()) {
                HttpURLConnection connection = null;
                InputStream inputStream = null;
                try {
                    connection = openConnection(request);
                    final Body body = request.getBody();
                    if (body != null) {
                        OutputStream out = connection.getOutputStream();
                        body.writeTo(out);
                        out.flush();
                        out.close();
                    }
                    // getResponseCode sends the request if it has not gone out yet, and blocks
                    // until the status line arrives.
                    final int statusCode = connection.getResponseCode();

                    final Map<String, String> headers = new HashMap<>();
                    // Only the first value of each header is kept; the null key, which
                    // HttpURLConnection uses for the status line, is skipped.
                    for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                        if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                            headers.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().get(0));
                        }
                    }
                    // A status of 400 or more is read from the error stream, which can be null
                    // when the server sent no body; the response body is then null and the factory
                    // is not called.
                    if (statusCode < 400) {
                        inputStream = connection.getInputStream();
                    } else {
                        inputStream = connection.getErrorStream();
                    }
                    // The factory must consume the stream here, because the finally block closes
                    // it and disconnects as soon as the response is built.
                    response = new HttpResponse.Builder()
                            .setBody(inputStream == null ? null : factory.createContent(statusCode, inputStream))
                            .setStatusCode(statusCode)
                            .setTotalSize(connection.getContentLength())
                            .setReasonPhrase(connection.getResponseMessage())
                            .setHeaders(headers)
                            .setContentType(connection.getContentType())
                            .build();
                } finally {
                    IoUtils.closeQuietly(inputStream);
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            } else {
                // Example: with two interceptors, chain 0 passes interceptor 0 a chain at index 1,
                // which passes interceptor 1 a chain at index 2, and that chain makes the
                // connection when it proceeds.
                final Interceptor.Chain chain = new RealChain(index + 1, request, factory);
                response = interceptors.get(index).intercept(chain);
            }
            return response;
        }

    }

    /**
     * Default factory: reads the whole stream into memory and decodes it as UTF-8, whatever
     * charset the response declares.
     */
    static class StringFactory implements ContentFactory<String> {
        @NonNull
        @Override
        public Content<String> createContent(int statusCode, @NonNull InputStream inputStream)
                throws IOException {
            return new StringContent(inputStream);
        }

        final static class StringContent implements Content<String> {
            private final String content;

            private StringContent(@NonNull InputStream inputStream) throws IOException {
                content = new String(IoUtils.toByteArray(inputStream), Charset.forName("UTF-8"));
            }

            @Override
            public final String get() {
                return content;
            }
        }
    }
}
