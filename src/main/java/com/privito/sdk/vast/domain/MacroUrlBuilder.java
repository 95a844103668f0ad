/*
 * Substitutes macros into one URL. forUrl takes the template, the optional setters supply the play
 * position and asset URL, and build() returns the filled string, working on a local copy so it can
 * be called again. A macro whose value was not set stays in the URL as written.
 */
package com.privito.sdk.vast.domain;

import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.Locale;
import java.util.Random;

/**
 * Fills the VAST macros of a tracking URL: [CONTENTPLAYHEAD] (HH:MM:SS.mmm), [ASSETURI] (encoded),
 * [CACHEBUSTING] (eight random digits) and [TIMESTAMP] (ms).
 */
public final class MacroUrlBuilder {

    private static final Random random = new Random();

    private final String url;
    @Nullable
    private Integer position;
    @Nullable
    private String assetUrl;

    private MacroUrlBuilder(String url) {
        this.url = url;
    }

    public static MacroUrlBuilder forUrl(String url) {
        return new MacroUrlBuilder(url);
    }

    public MacroUrlBuilder setPosition(@Nullable Integer position) {
        this.position = position;
        return this;
    }

    public MacroUrlBuilder setAssetUrl(@Nullable String assetUrl) {
        this.assetUrl = assetUrl;
        return this;
    }

    public String build() {
        String result = url;
        if (position != null) {
            // Negative positions print as zero. Example: 3725042 ms gives 1 h, 62 % 60 = 2 min,
            // 3725 % 60 = 5 s and 42 ms, so "01:02:05.042".
            final int ms = Math.max(position, 0);
            result = result.replace("[CONTENTPLAYHEAD]", String.format(Locale.US, "%02d:%02d:%02d.%03d",
                    ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000));
        }
        if (assetUrl != null) {
            result = result.replace("[ASSETURI]", Uri.encode(assetUrl));
        }
        // One random number per build, shared by every [CACHEBUSTING] in the URL; %08d pads small
        // draws, so 42 becomes 00000042.
        result = result.replace("[CACHEBUSTING]", String.format(Locale.US, "%08d", random.nextInt(100000000)));
        result = result.replace("[TIMESTAMP]", String.valueOf(System.currentTimeMillis()));
        return result;
    }
}
