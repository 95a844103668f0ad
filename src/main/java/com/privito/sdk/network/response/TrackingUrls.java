/*
 * Holds click and impression tracking URL lists parsed from a "callbacks" object.
 * TrackingUrlsBuilder reads the "click" and "impression" arrays into UrlList instances, each of
 * which keeps only non-empty strings. build() substitutes empty lists for missing arrays, so
 * neither field is ever null.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingUrls {
    @NonNull
    public final List<String> clickUrls;
    @NonNull
    public final List<String> impressionUrls;

    private TrackingUrls(@NonNull List<String> clickUrls, @NonNull List<String> impressionUrls) {
        // Read-only views over the lists from UrlList, so holders cannot change the URLs through
        // these fields.
        this.clickUrls = Collections.unmodifiableList(clickUrls);
        this.impressionUrls = Collections.unmodifiableList(impressionUrls);
    }

    static class UrlList {
        @Nullable
        private List<String> urls;

        UrlList() {
            // do nothing
        }

        UrlList(@NonNull JSONArray json) {
            int length = json.length();
            urls = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                String value = json.optString(i, null);
                // Entries that optString returns as null or empty are dropped; for example ["u1",
                // "", "u2"] gives [u1, u2].
                if (!TextUtils.isEmpty(value)) {
                    urls.add(value);
                }
            }
        }

        @NonNull
        public List<String> getUrls() {
            // The no-argument constructor leaves urls null, so this returns an empty immutable
            // list instead.
            return urls == null ? Collections.<String>emptyList() : urls;
        }
    }

    public static class TrackingUrlsBuilder {
        @Nullable
        private UrlList clickUrlsBuilder;
        @Nullable
        private UrlList impressionUrlsBuilder;

        public TrackingUrlsBuilder(@Nullable JSONObject json) {
            parse(json);
        }

        private void parse(@Nullable JSONObject json) {
            if (json != null) {
                // A key whose value is not an array is ignored and ends up as an empty list.
                if (json.optJSONArray("click") != null) {
                    clickUrlsBuilder = new UrlList(json.optJSONArray("click"));
                }
                if (json.optJSONArray("impression") != null) {
                    impressionUrlsBuilder = new UrlList(json.optJSONArray("impression"));
                }
            }
        }

        @NonNull
        public TrackingUrls build() {
            if (clickUrlsBuilder == null) {
                clickUrlsBuilder = new UrlList();
            }
            if (impressionUrlsBuilder == null) {
                impressionUrlsBuilder = new UrlList();
            }
            return new TrackingUrls(clickUrlsBuilder.getUrls(), impressionUrlsBuilder.getUrls());
        }
    }
}
