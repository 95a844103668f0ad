/*
 * Holds up to three JSON view layouts (landscape, portrait and default) with their source url,
 * ETag and an optional absolute expiry time. createView picks a layout for the current screen
 * orientation and inflates it through JsonViewInflater. toJson and the JSON Builder constructor
 * use the same keys, so a template can be written out and rebuilt from storage. Builders come from
 * JSON, from an existing template (to change a few fields), or from a layouts array sorted by each
 * entry's meta orientation. build() returns null when the url is empty, so every built template
 * has a url.
 */
package com.privito.sdk.banner;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.privito.sdk.layout.JsonViewInflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutTemplate {
    private final String url;
    private final String eTag;
    /**
     * Absolute wall-clock time in epoch milliseconds; null means the template never expires.
     */
    private final Long expiration;
    final JSONObject landscapeLayout;
    final JSONObject portraitLayout;
    final JSONObject defaultLayout;

    private LayoutTemplate(String url, String eTag,
            Long expiration,
            JSONObject landscapeLayout, JSONObject portraitLayout, JSONObject defaultLayout) {
        this.url = url;
        this.eTag = eTag;
        this.expiration = expiration;
        this.landscapeLayout = landscapeLayout;
        this.portraitLayout = portraitLayout;
        this.defaultLayout = defaultLayout;
    }

    JSONObject getLayout(int orientation) {
        // A matching orientation wins only when that layout exists; otherwise the default is used.
        // For example, a landscape screen with no landscape layout gets defaultLayout, even if a
        // portrait layout is present.
        return orientation == Configuration.ORIENTATION_LANDSCAPE && landscapeLayout != null
                ? landscapeLayout
                : orientation == Configuration.ORIENTATION_PORTRAIT && portraitLayout != null
                ? portraitLayout
                : defaultLayout;
    }

    public View createView(Context context, ViewGroup parent, Class<?> nativeAdDataClass) {
        final JSONObject layout = getLayout(context.getResources().getConfiguration().orientation);
        // Returns null when no layout fits, including the case where defaultLayout is also
        // missing.
        return layout == null ? null : JsonViewInflater.inflate(context, layout, parent, nativeAdDataClass);
    }

    public boolean isUsable() {
        // A template needs at least one layout and a deadline that has not passed.
        return hasLayout() && !isExpired();
    }

    public boolean hasLayout() {
        return landscapeLayout != null || portraitLayout != null || defaultLayout != null;
    }

    private boolean isExpired() {
        // Expiry is inclusive: at exactly the expiration millisecond the template already counts
        // as expired.
        return expiration != null && System.currentTimeMillis() >= expiration;
    }

    public String getUrl() {
        return url;
    }

    public String getETag() {
        return eTag;
    }

    public JSONObject toJson() throws JSONException {
        return fillJson(new JSONObject());
    }

    private JSONObject fillJson(JSONObject json) throws JSONException {
        // With org.json, putting a null value removes the key, so absent fields are simply left
        // out and read back as absent by the JSON Builder.
        json.put("url", url);
        json.put("etag", eTag);
        json.put("expiration", expiration);
        json.put("landscape", landscapeLayout);
        json.put("portrait", portraitLayout);
        json.put("default", defaultLayout);
        return json;
    }

    public Builder builder() {
        return new Builder(this);
    }

    public static class Builder {
        private String url;
        private String eTag;
        private Long expiration;
        private JSONObject landscapeLayout;
        private JSONObject portraitLayout;
        private JSONObject defaultLayout;

        public Builder() {
        }

        public Builder(JSONObject origin) {
            // optString with a null fallback keeps a missing url as null, which makes build()
            // return null.
            url = origin.optString("url", null);
            eTag = origin.optString("etag", null);
            // -1 is the "absent" sentinel, so a stored expiration of -1 leaves the template
            // without expiry.
            if (origin.optLong("expiration", -1L) != -1L) {
                expiration = origin.optLong("expiration");
            }
            landscapeLayout = origin.optJSONObject("landscape");
            portraitLayout = origin.optJSONObject("portrait");
            defaultLayout = origin.optJSONObject("default");
        }

        private Builder(LayoutTemplate origin) {
            url = origin.url;
            eTag = origin.eTag;
            expiration = origin.expiration;
            landscapeLayout = origin.landscapeLayout;
            portraitLayout = origin.portraitLayout;
            defaultLayout = origin.defaultLayout;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setETag(String eTag) {
            this.eTag = eTag;
            return this;
        }

        public Builder setExpiration(Long expiration) {
            this.expiration = expiration;
            return this;
        }

        /**
         * Entries are sorted by meta.orientation, ignoring case; entries with no meta or an
         * unknown orientation are skipped, and a later entry replaces an earlier one with the same
         * orientation. Layouts already present in the builder are kept unless an entry replaces
         * them.
         */
        public Builder setLayoutsFrom(JSONArray layouts) {
            for (int i = 0; i < layouts.length(); i++) {
                final JSONObject layout = layouts.optJSONObject(i);
                final JSONObject meta = layout != null ? layout.optJSONObject("meta") : null;
                // When meta exists but has no orientation, optString returns an empty string,
                // which matches none of the names below.
                final String orientation = meta != null ? meta.optString("orientation") : null;
                if (orientation != null) {
                    if ("LANDSCAPE".equalsIgnoreCase(orientation)) {
                        landscapeLayout = layout;
                    } else if ("PORTRAIT".equalsIgnoreCase(orientation)) {
                        portraitLayout = layout;
                    } else if ("DEFAULT".equalsIgnoreCase(orientation)) {
                        defaultLayout = layout;
                    }
                }
            }
            return this;
        }

        public LayoutTemplate build() {
            return !TextUtils.isEmpty(url)
                    ? new LayoutTemplate(url, eTag, expiration, landscapeLayout, portraitLayout, defaultLayout)
                    : null;
        }
    }
}
