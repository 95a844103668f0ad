/*
 * Fires tracking URLs with one GET request each on a single shared background thread. fireUrls
 * copies the list and queues one task that requests the URLs in order, logging each status code or
 * failure through VASTLog.
 */
package com.privito.sdk.vast.util;

import android.text.TextUtils;

import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.http.HttpResponse;
import com.privito.sdk.network.http.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls VAST tracking URLs (a GET each, off the main thread); failures are only logged.
 */
public final class Category {

    /**
     * A single thread runs the tasks one after another, so URLs from successive calls are
     * requested in call order and never in parallel.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private Category() {
    }

    public static void fireUrls(final List<String> urls) {
        if (urls == null || urls.isEmpty()) {
            return;
        }
        // The snapshot lets callers change or reuse their list after the call without affecting
        // the queued task.
        final List<String> copy = new ArrayList<>(urls);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (String url : copy) {
                    if (TextUtils.isEmpty(url)) {
                        continue;
                    }
                    try {
                        final HttpResponse<String> response = new HttpClient(false).execute(new Request.Builder().setUrl(url).build());
                        VASTLog.d("VAST tracking " + url + ": " + response.getStatusCode());
                    } catch (IOException | RuntimeException e) {
                        VASTLog.w("VAST tracking failed " + url + ": " + e.getMessage());
                    }
                }
            }
        });
    }
}
