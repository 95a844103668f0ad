/*
 * Loads the dynamic layout template for an ad unit, preferring the TemplateCache copy and using
 * the network only when that copy is missing or not usable. The network path first ensures a valid
 * handshake and takes the template URL from AdUnitStorage. It then sends a GET made conditional by
 * the cached ETag and saves the result with the response's ETag and Cache-Control expiry. The
 * finished template is published through a volatile field that getTemplate reads.
 */
package com.privito.sdk.network;

import android.content.Context;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.LayoutTemplate;
import com.privito.sdk.banner.TemplateCache;
import com.privito.sdk.network.http.Content;
import com.privito.sdk.network.http.ContentFactory;
import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.http.Request;
import com.privito.sdk.network.http.HttpResponse;
import com.privito.sdk.utils.CacheControl;
import com.privito.sdk.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;

public class DynamicLayoutLoader implements Loader.Loadable {
    /**
     * Null until a load succeeds. It is volatile so a thread other than the loading one sees the
     * finished template.
     */
    private volatile LayoutTemplate template;
    private final HttpClient httpClient;
    private final AdUnitStorage adUnitStorage;
    private final HandshakeRequest handshakeCall;
    private final String adUnitId;
    /**
     * Set by cancelLoad and reported by isLoadCanceled. load itself never reads it.
     */
    private volatile boolean cancelled;
    private final Context context;

    public DynamicLayoutLoader(Context context,
                               String adUnitId,
                               AdUnitStorage adUnitStorage,
                               HandshakeRequest handshakeCall,
                               HttpClient httpClient) {

        this.context = context;
        this.adUnitId = adUnitId;
        this.adUnitStorage = adUnitStorage;
        this.handshakeCall = handshakeCall;
        this.httpClient = httpClient;
    }

    public LayoutTemplate getTemplate() {
        return template;
    }

    @Override
    public void cancelLoad() {
        cancelled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return cancelled;
    }

    @Override
    public void load() throws IOException, InterruptedException {
        LayoutTemplate template = TemplateCache.load(context, adUnitId);
        // A usable cache hit skips the network entirely, including the handshake.
        if (template != null && template.isUsable()) {
            this.template = template;
            return;
        }

        try {
            // The cached template, stale or null, is passed on so its ETag can make the request
            // conditional and a 304 can reuse it.
            requestTemplate(template);
        } catch (IOException e) {
            // fall back to the cached template if it still has a layout
            if (template != null && template.hasLayout()) {
                this.template = template;
            } else {
                throw e;
            }
        }
    }

    private void requestTemplate(LayoutTemplate cached) throws IOException {
        // The handshake fills the storage that supplies the template URL below, so it has to run
        // first.
        if (!adUnitStorage.hasValidHandshake()) {
            handshakeCall.execute(context);
        }

        final LayoutTemplate dynamicLayoutTemplate = adUnitStorage.getDynamicLayoutTemplate();
        // If storage holds no template, there is no URL to fetch. This is raised as an IOException
        // so that load can still fall back to a cached layout.
        if (dynamicLayoutTemplate == null) {
            throw new IOException("Failed to load dynamic layout template: url is empty");
        }
        final String url = dynamicLayoutTemplate.getUrl();
        Request request = new Request.Builder()
                .addHeader("If-None-Match", cached == null ? null : cached.getETag())
                .setUrl(url)
                .build();
        // TemplateParser gives a null body for a 304, so the body is only used for other status
        // codes.
        final HttpResponse<LayoutTemplate> response = httpClient.execute(request, new TemplateParser(url));
        // A not-modified answer to the sent ETag renews the cached template.
        //noinspection ConstantConditions
        final LayoutTemplate parsed = response.getStatusCode() == 304 ? cached : response.getBody();
        // One way to reach null is a 304 when nothing was cached and no ETag was sent.
        if (parsed == null) {
            throw new IOException("Failed to load dynamic layout template");
        }
        // The expiry is recomputed from this response's Cache-Control, so on a 304 the reused
        // template gets a fresh lifetime.
        CacheControl cacheControl = new CacheControl.Builder(response.getHeader("Cache-Control"))
                .build();
        // The ETag is also replaced with the one in this response's header before saving.
        final LayoutTemplate saved = parsed.builder()
                .setETag(response.getHeader("ETag"))
                .setExpiration(cacheControl.getExpiration())
                .build();
        // An unusable result is neither cached nor published. The IOException that follows lets
        // load fall back to a cached layout.
        if (saved != null && saved.isUsable()) {
            TemplateCache.save(context, adUnitId, saved);
            template = saved;
            return;
        }

        throw new IOException("Failed to load dynamic layout template");
    }

    /**
     * Turns the HTTP body into a LayoutTemplate; only a not-modified response code is told apart.
     */
    static class TemplateParser implements ContentFactory<LayoutTemplate> {
        private final String url;

        private TemplateParser(String url) {
            this.url = url;
        }

        @Override
        public Content<LayoutTemplate> createContent(int responseCode, InputStream body) throws IOException {
            // A not-modified answer has no body to parse.
            return new TemplateResponse(responseCode == 304 ? null : body, url);
        }

        static final class TemplateResponse implements Content<LayoutTemplate> {
            private final LayoutTemplate template;

            private TemplateResponse(InputStream body, String url) throws IOException {
                if (body == null) {
                    this.template = null;
                    return;
                }
                // The whole body is read into memory and decoded as UTF-8. Its JSON root is parsed
                // as an array of layouts.
                final byte[] bytes = IoUtils.readBytes(body);
                final String json = new String(bytes, Charset.forName("UTF-8"));
                try {
                    this.template = new LayoutTemplate.Builder()
                            .setUrl(url)
                            .setLayoutsFrom(new JSONArray(json))
                            .build();
                } catch (JSONException e) {
                    // JSON errors are wrapped in IOException so they take the same fallback path
                    // in load.
                    throw new IOException(e);
                }
            }

            @Override
            public final LayoutTemplate get() {
                return getTemplate();
            }

            public final LayoutTemplate getTemplate() {
                return template;
            }
        }
    }
}
