/*
 * Refetches the server Configuration once the stored one has expired and writes the outcome back
 * to ConfigurationStore. run needs a stored VisitorId. It POSTs the current configuration, or an
 * empty JSON object, with visitor and SDK headers, and ConfigResponseHandler turns a 2xx body into
 * a Configuration. mergeConfig then merges a fresh configuration into the old one. On failure it
 * raises the failure count and pushes the expiry out by a Backoff delay, so each further attempt
 * waits longer.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.Privito;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.network.http.Body;
import com.privito.sdk.network.http.ByteArrayBody;
import com.privito.sdk.network.http.Content;
import com.privito.sdk.network.http.ContentFactory;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.http.Method;
import com.privito.sdk.network.http.Request;
import com.privito.sdk.network.http.HttpResponse;
import com.privito.sdk.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link Runnable} for Configuration fetching
 */
class ConfigJob implements Runnable {

    /**
     * The {@link ContentFactory} implementation for configuration responses
     */
    static class ConfigResponseHandler implements ContentFactory<Configuration> {


        /**
         * Called by the HttpClient with the raw status and body stream; all parsing happens at
         * once in the ConfigResponse constructor.
         */
        @Override
        public Content<Configuration> createContent(int statusCode, InputStream inputStream) throws IOException {
            return new ConfigResponse(statusCode, inputStream);
        }

        static final class ConfigResponse implements Content<Configuration> {

            @Nullable
            private final Configuration config;

            private ConfigResponse(int statusCode, InputStream content) throws IOException {
                // A non-2xx status leaves config null without reading the stream.
                if (statusCode < 200 || statusCode >= 300) {
                    Logger.logPrivate("Insights | ConfigJob | Error loading new configuration | Response code: " + statusCode);
                    this.config = null;
                    return;
                }
                // Reads the whole body into memory and decodes it as UTF-8 before parsing.
                final String json = new String(IoUtils.readBytes(content), Charset.forName("UTF-8"));
                Logger.logPrivate("Insights | ConfigJob | New Configuration: " + json);
                try {
                    this.config = new Configuration.ConfigurationBuilder(new JSONObject(json)).build();
                } catch (JSONException e) {
                    // Malformed JSON is rethrown as IOException, which fetchConfig catches and
                    // turns into a null result.
                    throw new IOException(e);
                }
            }

            @Nullable
            public Configuration getConfig() {
                return config;
            }

            @Nullable
            @Override
            public Configuration get() {
                return getConfig();
            }
        }
    }

    private final Context context;
    private final String url;

    @NonNull
    private final HttpClient httpClient;

    ConfigJob(Context context, String url, @NonNull HttpClient httpClient) {
        this.context = context;
        this.url = url;
        this.httpClient = httpClient;
    }

    /**
     * With numFailures 2 and no new configuration, the result has numFailures 3 and expires at
     * uptimeMillis() plus Backoff(3, ttlMillis).delayMillis(). Uptime stops during deep sleep and
     * restarts from zero after a reboot.
     */
    @Nullable
    static Configuration mergeConfig(@NonNull Configuration oldConfiguration, @Nullable Configuration newConfiguration) {
        final Configuration mergedConfig;
        if (newConfiguration != null) {
            mergedConfig = oldConfiguration.mergeWith(newConfiguration);
        } else {
            mergedConfig = oldConfiguration.newBuilder()
                    .setNumFailures(oldConfiguration.numFailures + 1)
                    .setExpiredMillis(SystemClock.uptimeMillis() + new Backoff(oldConfiguration.numFailures + 1, oldConfiguration.ttlMillis).delayMillis())
                    .build();
        }
        return mergedConfig;
    }

    @Override
    public void run() {
        // Without a stored visitor id no request is made and the stored configuration stays as it
        // is.
        VisitorId visitorId = VisitorIdStorage.load(context);
        if (visitorId != null) {
            Configuration configuration = ConfigurationStore.load(context);
            // Only an expired configuration is refetched; the request runs synchronously on the
            // thread that calls run.
            if (configuration.isExpired()) {
                final Configuration newConfig = fetchConfig(visitorId, configuration);
                // Saved even when the fetch failed, so the raised failure count and later expiry
                // persist.
                ConfigurationStore.save(context, mergeConfig(configuration, newConfig));
            }
        }
    }

    @Nullable
    Configuration fetchConfig(@NonNull VisitorId visitorId, @Nullable Configuration configuration) {
        try {
            final Body body;
            // A null configuration sends "{}" as the body; otherwise the configuration builds its
            // own request body.
            if (configuration == null) {
                body = new ByteArrayBody(new JSONObject().toString(), "application/json");
            } else {
                body = configuration.toRequestBody();
            }

            final Request request = new Request.Builder()
                    .setMethod(Method.POST)
                    .setUrl(url)
                    .addHeader("Privito-Visitor-Id", visitorId.value)
                    .addHeader("Privito-Visitor-Id-Type", visitorId.type.name())
                    .addHeader("Privito-App-Bundle", visitorId.packageName)
                    .addHeader("Privito-Sdk-Version", Privito.sdkVersion())
                    .setBody(body)
                    .build();
            final HttpResponse<Configuration> response = httpClient.execute(request, new ConfigResponseHandler());
            // Only statuses below 400 return the parsed body; 4xx and 5xx statuses, like an
            // IOException, give null.
            if (response.getStatusCode() < 400) {
                return response.getBody();
            }
        } catch (IOException e) {
            // No logging here
        }
        return null;
    }
}
