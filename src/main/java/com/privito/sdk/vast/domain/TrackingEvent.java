/*
 * Models one tracking URL with its event code, an optional offset and a mutable tracked flag that
 * a player sets once it has fired the URL. The Builder reads a Tracking element or copies an
 * existing event. eventType maps the event attribute to its index in EVENTS, build() rejects
 * unknown events, and isReachedAt hands the timing decision to the SkipOffset.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One Tracking element: the URL to call when its event happens. Progress events carry the offset
 * (time or percent of the duration) at which they are due.
 */
public class TrackingEvent {

    /** Event names of the Tracking element's event attribute; the index is the eventType. */
    private static final String[] EVENTS = {
            null,
            "start",
            "pause",
            "resume",
            "rewind",
            "closeLinear",
            "skip",
            "progress",
            "creativeView",
            "firstQuartile",
            "midpoint",
            "thirdQuartile",
            "complete",
            "mute",
            "unmute",
            "fullscreen",
            "exitFullscreen",
            "timeSpentViewing",
            "collapse",
            "close",
    };

    /**
     * Index into EVENTS, from 1 for start up to 19 for close. 0 never reaches an instance because
     * build() rejects it, and reordering EVENTS changes these numbers.
     */
    public final int eventType;
    public final String url;
    @Nullable
    private final SkipOffset offset;
    /**
     * False on every new instance, including those made by build(), so rebuilding events resets
     * it.
     */
    public boolean tracked;

    TrackingEvent(int eventType, @NonNull String url, @Nullable SkipOffset offset) {
        this.eventType = eventType;
        this.url = url;
        this.offset = offset;
    }

    static int eventType(@Nullable String name) {
        // Starts at 1 so the null placeholder is never dereferenced. A null or unknown name
        // returns 0; for example, "Complete" gives 12.
        for (int i = 1; i < EVENTS.length; i++) {
            if (EVENTS[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return 0;
    }

    public boolean isTracked() {
        return tracked;
    }

    /**
     * True when the event is due at this point of playback (both in milliseconds). Events without
     * an offset are due at once.
     */
    public boolean isReachedAt(int duration, int position) {
        return offset == null || offset.isReached(duration, position);
    }

    public Builder toBuilder() {
        return new Builder(eventType, url, offset);
    }

    public static class Builder {

        private final int eventType;
        private final String url;
        private final SkipOffset offset;

        private Builder(int eventType, String url, SkipOffset offset) {
            this.eventType = eventType;
            this.url = url;
            this.offset = offset;
        }

        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Tracking");
            // Both attributes are read before readContent moves the parser off the start tag,
            // after which they can no longer be read.
            eventType = eventType(parser.getAttributeValue(null, "event"));
            offset = new SkipOffset.Builder(parser.getAttributeValue(null, "offset")).build();
            url = ParserUtils.readContent(parser);
        }

        Builder(int eventType, @NonNull String url) {
            this(eventType, url, null);
        }

        /**
         * Null for an unknown event or a missing URL.
         */
        @Nullable
        public TrackingEvent build() {
            return (eventType != 0 && url != null) ? new TrackingEvent(eventType, url, offset) : null;
        }
    }
}
