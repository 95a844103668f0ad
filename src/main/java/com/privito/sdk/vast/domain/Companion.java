/*
 * A companion banner built from a Companion element. Its builder reads the size attributes, then
 * passes each child tag first to HtmlResource.parse and otherwise handles click-through, click
 * tracking or tracking events itself. Of the tracking events, only creativeView URLs are kept.
 * build() drops the companion unless width, height and content are all present, and toBuilder lets
 * a built companion be rebuilt with changes.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A Companion element: a banner shown next to or after the video.
 */
public class Companion {

    public final int width;
    public final int height;
    @NonNull
    final HtmlContent content;
    @Nullable
    final String clickThrough;
    @NonNull
    final List<String> clickTrackings;
    @NonNull
    final List<String> creativeViewTrackings;

    /**
     * The lists are copied into new unmodifiable lists, so the builder can keep changing without
     * touching this instance.
     */
    private Companion(Builder builder, HtmlContent content) {
        width = builder.width;
        height = builder.height;
        this.content = content;
        clickThrough = builder.clickThrough;
        clickTrackings = Collections.unmodifiableList(new ArrayList<>(builder.clickTrackings));
        creativeViewTrackings = Collections.unmodifiableList(new ArrayList<>(builder.creativeViewTrackings));
    }

    @NonNull
    public String getHtml() {
        return content.html;
    }

    Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Strategy for choosing one companion to show, or null.
     */
    interface Picker {
        @Nullable
        Companion pick(@NonNull Collection<Companion> companions);
    }

    static class Builder {

        /**
         * Boxed so that a missing size can leave the field null and make build() return null.
         */
        private Integer width;
        private Integer height;
        private HtmlContent.Builder content = new HtmlContent.Builder();
        private String clickThrough;
        private final List<String> clickTrackings = new ArrayList<>();
        private final List<String> creativeViewTrackings = new ArrayList<>();

        /**
         * Reverse of build(): copies every field, including a builder for the content.
         */
        private Builder(Companion companion) {
            width = companion.width;
            height = companion.height;
            content = companion.content.toBuilder();
            clickThrough = companion.clickThrough;
            clickTrackings.addAll(companion.clickTrackings);
            creativeViewTrackings.addAll(companion.creativeViewTrackings);
        }

        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Companion");
            width = ParserUtils.readIntegerAttribute(parser, "width");
            height = ParserUtils.readIntegerAttribute(parser, "height");
            while (parser.next() != XmlPullParser.END_TAG) {
                // Skips text and other non-start events. Resource tags are consumed by
                // HtmlResource.parse before the checks below run.
                if (parser.getEventType() != XmlPullParser.START_TAG || HtmlResource.parse(parser, content)) {
                    continue;
                }
                final String name = parser.getName();
                if ("CompanionClickThrough".equalsIgnoreCase(name)) {
                    clickThrough = ParserUtils.readContent(parser);
                } else if ("CompanionClickTracking".equalsIgnoreCase(name)) {
                    final String url = ParserUtils.readContent(parser);
                    if (url != null) {
                        clickTrackings.add(url);
                    }
                } else if ("TrackingEvents".equalsIgnoreCase(name)) {
                    for (TrackingEvent event : new TrackingEvents.Builder(parser).build()) {
                        // Only creativeView events are kept; any other tracking event of the
                        // companion is dropped.
                        if (event.eventType == TrackingEvent.eventType("creativeView")) {
                            creativeViewTrackings.add(event.url);
                        }
                    }
                } else {
                    ParserUtils.skip(parser);
                }
            }
        }

        @Nullable
        Companion build() {
            final HtmlContent html = content.build();
            // For example, a Companion without a height attribute, or with no resource, builds to
            // null.
            return (width != null && height != null && html != null) ? new Companion(this, html) : null;
        }
    }
}
