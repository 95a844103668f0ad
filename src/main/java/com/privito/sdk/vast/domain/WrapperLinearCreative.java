/*
 * Parses the Linear element inside a wrapper's Creative into tracking events, optional video
 * clicks and icons, each read by that element's own builder. parse must be called with the parser
 * on the Linear start tag; it returns once that element's end tag is reached, and unknown children
 * are skipped.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The Linear element of a wrapper: tracking events, clicks and icons to add to the inline video.
 */
class WrapperLinearCreative implements WrapperCreative {

    @NonNull
    final List<TrackingEvent> trackingEvents;
    @Nullable
    final VideoClicks videoClicks;
    @NonNull
    final List<Icon> icons;

    private WrapperLinearCreative(@NonNull List<TrackingEvent> trackingEvents, @Nullable VideoClicks videoClicks,
                                  @NonNull List<Icon> icons) {
        this.trackingEvents = Collections.unmodifiableList(trackingEvents);
        this.videoClicks = videoClicks;
        this.icons = Collections.unmodifiableList(icons);
    }

    static WrapperLinearCreative parse(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Linear");
        TrackingEvents.Builder trackingEvents = new TrackingEvents.Builder();
        // Stays null when there is no VideoClicks child, so the creative then has no clicks at all
        // rather than an empty set; tracking events and icons instead default to empty builders.
        VideoClicks.Builder videoClicks = null;
        Icons.Builder icons = new Icons.Builder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if ("TrackingEvents".equalsIgnoreCase(name)) {
                // A repeated element replaces the builder from an earlier one instead of adding to
                // it, so only the last TrackingEvents, VideoClicks or Icons counts.
                trackingEvents = new TrackingEvents.Builder(parser);
            } else if ("VideoClicks".equalsIgnoreCase(name)) {
                videoClicks = new VideoClicks.Builder(parser);
            } else if ("Icons".equalsIgnoreCase(name)) {
                icons = new Icons.Builder(parser);
            } else {
                ParserUtils.skip(parser);
            }
        }
        return new WrapperLinearCreative(trackingEvents.build(), videoClicks == null ? null : videoClicks.build(), icons.build());
    }
}
