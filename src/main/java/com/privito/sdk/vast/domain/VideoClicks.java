/*
 * Holds the parsed VideoClicks element of a VAST Linear creative: an optional click-through target
 * and a list of click-tracking URLs. The parser-driven Builder fills both from XML, merge folds
 * another instance into a builder, and build freezes the result. toBuilder turns an instance back
 * into a builder, so further clicks can be merged into it before building again.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The VideoClicks element: where a click on the video leads, and the URLs to call on a click.
 */
class VideoClicks {

    @Nullable
    final ClickThrough clickThrough;
    @NonNull
    final List<String> clickTrackings;

    private VideoClicks(@Nullable ClickThrough clickThrough, @NonNull List<String> clickTrackings) {
        this.clickThrough = clickThrough;
        // Callers cannot add URLs after build, and because build hands in a fresh copy, later
        // changes to the builder do not show through.
        this.clickTrackings = Collections.unmodifiableList(clickTrackings);
    }

    Builder toBuilder() {
        // Starts from an empty builder, so merge takes this instance's click-through and copies
        // all of its tracking URLs.
        return new Builder().merge(this);
    }

    static class ClickThrough {

        @Nullable
        final String id;
        @NonNull
        final String url;

        ClickThrough(@Nullable String id, @NonNull String url) {
            this.id = id;
            this.url = url;
        }
    }

    static class Builder {

        @Nullable
        private ClickThrough clickThrough;
        private final List<String> clickTrackings = new ArrayList<>();

        Builder() {
        }

        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            // Each child start tag is either passed to readContent or skipped, so the loop stops
            // at the VideoClicks end tag that closes this element.
            parser.require(XmlPullParser.START_TAG, null, "VideoClicks");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                final String name = parser.getName();
                // A later ClickThrough replaces an earlier one; one whose content is null is
                // ignored and keeps any earlier value.
                if ("ClickThrough".equalsIgnoreCase(name)) {
                    final String id = parser.getAttributeValue(null, "id");
                    final String url = ParserUtils.readContent(parser);
                    if (url != null) {
                        clickThrough = new ClickThrough(id, url);
                    }
                } else if ("ClickTracking".equalsIgnoreCase(name)) {
                    final String url = ParserUtils.readContent(parser);
                    if (url != null) {
                        // Duplicates are kept, in document order.
                        clickTrackings.add(url);
                    }
                } else {
                    ParserUtils.skip(parser);
                }
            }
        }

        /**
         * Adds the other clicks' tracking URLs; its click-through is taken only when this has none.
         */
        Builder merge(@Nullable VideoClicks other) {
            if (other != null) {
                if (clickThrough == null) {
                    clickThrough = other.clickThrough;
                }
                clickTrackings.addAll(other.clickTrackings);
            }
            return this;
        }

        VideoClicks build() {
            // Copying means later merge calls on this builder do not change an instance that was
            // already built.
            return new VideoClicks(clickThrough, new ArrayList<>(clickTrackings));
        }
    }
}
