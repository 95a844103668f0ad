/*
 * Collects Icon.Builders, one per Icon child of an Icons element or one per existing icon, and
 * builds them into a list in document order. Each child builder is only built at the end, so icons
 * missing a size or markup are dropped one by one and never fail the whole list. An empty or fully
 * invalid Icons element gives an empty list, not null.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an Icons element into a list of icons.
 */
final class Icons {

    private Icons() {
    }

    static class Builder {

        private final List<Icon.Builder> builders = new ArrayList<>();

        Builder() {
        }

        /**
         * Turns existing icons back into builders so callers can add to the list or rebuild it.
         */
        Builder(@NonNull List<Icon> icons) {
            for (Icon icon : icons) {
                builders.add(icon.toBuilder());
            }
        }

        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Icons");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("Icon".equalsIgnoreCase(parser.getName())) {
                        builders.add(new Icon.Builder(parser));
                    } else {
                        ParserUtils.skip(parser);
                    }
                }
            }
        }

        Builder add(@NonNull Icon.Builder builder) {
            builders.add(builder);
            return this;
        }

        @NonNull
        List<Icon> build() {
            final List<Icon> result = new ArrayList<>(builders.size());
            for (Icon.Builder builder : builders) {
                final Icon icon = builder.build();
                if (icon != null) {
                    result.add(icon);
                }
            }
            return result;
        }
    }
}
