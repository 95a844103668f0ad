/*
 * Collects TrackingEvent.Builders from a TrackingEvents element, from existing events, or one at a
 * time through add, and builds them in order. build() drops entries with an unknown event or no
 * URL and returns an empty list rather than null when nothing is left. Rebuilding existing events
 * yields new objects, so their tracked flags start over at false.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a TrackingEvents element into a list of tracking events.
 */
final class TrackingEvents {

    private TrackingEvents() {
    }

    static class Builder {

        private final List<TrackingEvent.Builder> builders = new ArrayList<>();

        Builder() {
        }

        Builder(@NonNull List<TrackingEvent> events) {
            for (TrackingEvent event : events) {
                builders.add(event.toBuilder());
            }
        }

        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "TrackingEvents");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    // Other children are skipped with all their contents, so the loop only ends on
                    // the TrackingEvents end tag.
                    if ("Tracking".equalsIgnoreCase(parser.getName())) {
                        builders.add(new TrackingEvent.Builder(parser));
                    } else {
                        ParserUtils.skip(parser);
                    }
                }
            }
        }

        Builder add(@NonNull TrackingEvent.Builder builder) {
            builders.add(builder);
            return this;
        }

        @NonNull
        List<TrackingEvent> build() {
            final List<TrackingEvent> result = new ArrayList<>(builders.size());
            for (TrackingEvent.Builder builder : builders) {
                final TrackingEvent event = builder.build();
                if (event != null) {
                    result.add(event);
                }
            }
            return result;
        }
    }
}
