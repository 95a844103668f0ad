/*
 * An Extension element reduced to its type attribute and text, with a builder that reads it from
 * the parser or copies it back from a built instance.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One Extension element: its type attribute and its text.
 */
class Extension {

    @Nullable
    final String type;
    @Nullable
    final String content;

    private Extension(@Nullable String type, @Nullable String content) {
        this.type = type;
        this.content = content;
    }

    Builder toBuilder() {
        // Copies both values into a new builder, so rebuilding gives an equal Extension.
        return new Builder(type, content);
    }

    static class Builder {

        private final String type;
        private final String content;

        private Builder(String type, String content) {
            this.type = type;
            this.content = content;
        }

        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Extension");
            // The type is read first, because attributes are only available while the parser is
            // still on the start tag.
            type = parser.getAttributeValue(null, "type");
            content = ParserUtils.readContent(parser);
        }

        Extension build() {
            return new Extension(type, content);
        }
    }
}
