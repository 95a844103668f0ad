/*
 * Shared reading steps for the parsers in this package. The element readers expect the parser on a
 * start tag and leave it on the matching end tag, so a caller's loop can call next() to reach the
 * following sibling. Malformed attribute values become null instead of exceptions, while malformed
 * documents surface as XmlPullParserException.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Small helpers for reading VAST elements with an XmlPullParser.
 */
final class ParserUtils {

    private ParserUtils() {
    }

    @Nullable
    static Integer readIntegerAttribute(@NonNull XmlPullParser parser, @NonNull String name) {
        final String value = parser.getAttributeValue(null, name);
        if (value == null) {
            return null;
        }
        try {
            // Trims before parsing, so " 30 " gives 30, while "30px" or "3.5" give null.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Nullable
    static Boolean readBooleanAttribute(@NonNull XmlPullParser parser, @NonNull String name) {
        final String value = parser.getAttributeValue(null, name);
        if (value == null) {
            return null;
        }
        final String trimmed = value.trim();
        // Accepts the XML Schema boolean spellings, with the words matched ignoring case: "TRUE"
        // and "1" give true, and "yes" gives null.
        if ("true".equalsIgnoreCase(trimmed) || "1".equals(trimmed)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(trimmed) || "0".equals(trimmed)) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * Reads the text of the element the parser stands on (start tag named name) and leaves the
     * parser on its end tag.
     */
    @Nullable
    static String readText(@NonNull XmlPullParser parser, @NonNull String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, name);
        final String result = readContent(parser);
        parser.require(XmlPullParser.END_TAG, null, name);
        return result;
    }

    /**
     * Reads the text (or CDATA) of the current element, trimmed; null when empty. Child elements
     * are skipped. The parser ends on the element's end tag.
     */
    @Nullable
    static String readContent(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
        final StringBuilder text = new StringBuilder();
        // next() reports CDATA sections as TEXT, so CDATA and plain text are joined, but text
        // inside skipped child elements is not. Example: " a <b>x</b> c " gives "a  c".
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                skip(parser);
            }
        }
        final String result = text.toString().trim();
        return result.isEmpty() ? null : result;
    }

    /**
     * Skips the element the parser stands on, with all its children.
     */
    static void skip(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            // On anything but a start tag the depth count below would be wrong, so it fails at
            // once.
            throw new IllegalStateException();
        }
        // Counts open elements: the current start tag is 1, each nested start tag adds one and
        // each end tag removes one. Reaching 0 means the parser stands on this element's own end
        // tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    // Without this, a truncated document would loop forever, since next() keeps
                    // returning END_DOCUMENT.
                    throw new XmlPullParserException("Unexpected end of document");
                default:
                    break;
            }
        }
    }
}
