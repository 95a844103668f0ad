/*
 * Holds one parsed icon of a linear creative and the parsing that builds it. Icon.Builder reads an
 * Icon element from an XmlPullParser standing on its start tag: attributes first, then children.
 * Markup children go to HtmlResource.parse, and click and view URLs are collected into lists.
 * build() turns the builder into an immutable Icon or null. toBuilder and the private copying
 * constructor let callers rebuild an icon with changed parts, parseTime turns the offset and
 * duration attributes into milliseconds, and a Picker chooses one icon from a list.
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
 * An Icon element of a linear creative (for example the AdChoices mark): its size, when it shows
 * (offset, milliseconds), its markup and where a click on it leads.
 */
class Icon {

    @Nullable
    final String program;
    final int width;
    final int height;
    @Nullable
    final Integer offset;
    @Nullable
    final Integer duration;
    @NonNull
    final HtmlContent content;
    @Nullable
    final String clickThrough;
    @NonNull
    final List<String> clickTrackings;
    @NonNull
    final List<String> viewTrackings;

    /**
     * Only reached from build(), after width and height were checked non-null, so unboxing them
     * here cannot meet null. The tracking lists are copied and then wrapped, so later adds to the
     * builder do not show through.
     */
    private Icon(Builder builder, HtmlContent content) {
        program = builder.program;
        width = builder.width;
        height = builder.height;
        offset = builder.offset;
        duration = builder.duration;
        this.content = content;
        clickThrough = builder.clickThrough;
        clickTrackings = Collections.unmodifiableList(new ArrayList<>(builder.clickTrackings));
        viewTrackings = Collections.unmodifiableList(new ArrayList<>(builder.viewTrackings));
    }

    Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Strategy for choosing the icon to show from a creative's icons; an implementation may return
     * null, as IconPicker does for an empty list.
     */
    interface Picker {
        @Nullable
        Icon pick(@NonNull List<Icon> icons);
    }

    /**
     * Milliseconds of a "HH:MM:SS" or "HH:MM:SS.mmm" time; null when it has another form.
     */
    @Nullable
    static Integer parseTime(@Nullable String time) {
        // Hours take one or two digits, minutes and seconds exactly two, and the fraction one to
        // three. Anything else, including surrounding text, yields null rather than throwing.
        if (time == null || !time.trim().matches("\\d{1,2}:\\d{2}:\\d{2}(\\.\\d{1,3})?")) {
            return null;
        }
        final String[] parts = time.trim().split("[:.]");
        // Example: "01:02:03.4" splits into 01, 02, 03 and 4, and gives (3600 + 120 + 3) * 1000 =
        // 3723000 before the fraction. The largest string the pattern accepts, 99:99:99.999, gives
        // 362439999, well inside int range.
        int millis = (Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2])) * 1000;
        if (parts.length > 3) {
            // Right-pads the fraction to milliseconds: "4" becomes "400" and "45" becomes "450",
            // so 01:02:03.4 yields 3723400.
            millis += Integer.parseInt((parts[3] + "00").substring(0, 3));
        }
        return millis;
    }

    static class Builder {

        private String program;
        private Integer width;
        private Integer height;
        private Integer offset;
        private Integer duration;
        /**
         * Starts empty so a fresh parse has somewhere to collect markup; the copying constructor
         * replaces it with the icon's own content builder.
         */
        private HtmlContent.Builder content = new HtmlContent.Builder();
        private String clickThrough;
        private final List<String> clickTrackings = new ArrayList<>();
        private final List<String> viewTrackings = new ArrayList<>();

        private Builder(Icon icon) {
            program = icon.program;
            width = icon.width;
            height = icon.height;
            offset = icon.offset;
            duration = icon.duration;
            content = icon.content.toBuilder();
            clickThrough = icon.clickThrough;
            clickTrackings.addAll(icon.clickTrackings);
            viewTrackings.addAll(icon.viewTrackings);
        }

        /**
         * Attributes are read before the first next() because they can only be read while the
         * parser stands on the start tag. A non-numeric width or height becomes null, which later
         * makes build() return null.
         */
        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Icon");
            program = parser.getAttributeValue(null, "program");
            width = ParserUtils.readIntegerAttribute(parser, "width");
            height = ParserUtils.readIntegerAttribute(parser, "height");
            offset = parseTime(parser.getAttributeValue(null, "offset"));
            duration = parseTime(parser.getAttributeValue(null, "duration"));
            while (parser.next() != XmlPullParser.END_TAG) {
                // HtmlResource.parse sees each child first. When it returns true, the loop moves
                // on without matching the name; otherwise the name is matched below.
                if (parser.getEventType() != XmlPullParser.START_TAG || HtmlResource.parse(parser, content)) {
                    continue;
                }
                final String name = parser.getName();
                if ("IconClicks".equalsIgnoreCase(name)) {
                    // Walks the children of IconClicks until its end tag. Each readContent or skip
                    // leaves the parser on the child's end tag, so next() reaches the following
                    // sibling.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        if ("IconClickThrough".equalsIgnoreCase(parser.getName())) {
                            // A later IconClickThrough overwrites an earlier one, so only the last
                            // is kept.
                            clickThrough = ParserUtils.readContent(parser);
                        } else if ("IconClickTracking".equalsIgnoreCase(parser.getName())) {
                            addUrl(clickTrackings, ParserUtils.readContent(parser));
                        } else {
                            ParserUtils.skip(parser);
                        }
                    }
                } else if ("IconViewTracking".equalsIgnoreCase(name)) {
                    addUrl(viewTrackings, ParserUtils.readContent(parser));
                } else {
                    ParserUtils.skip(parser);
                }
            }
        }

        /**
         * Drops elements whose text was empty or blank, since readContent returns null for them.
         */
        private static void addUrl(List<String> urls, String url) {
            if (url != null) {
                urls.add(url);
            }
        }

        /**
         * Null without a size or without content that gives markup.
         */
        @Nullable
        Icon build() {
            // An icon needs width, height and markup. For example, an Icon with width 20 but no
            // height attribute builds to null and is dropped by Icons.Builder.
            final HtmlContent html = content.build();
            return (width != null && height != null && html != null) ? new Icon(this, html) : null;
        }
    }
}
