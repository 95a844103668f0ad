/*
 * Two helpers for a linear creative's media files. resolve rebuilds each file with its creative
 * set, and Builder collects MediaFile.Builders from a MediaFiles element or from an existing list
 * and builds them. Both drop files whose builder returns null. Builder.build returns null instead
 * of an empty list, so a caller can tell a creative without any usable file from one that has
 * some.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helpers for a linear creative's list of media files.
 */
final class MediaFiles {

    private MediaFiles() {
    }

    /**
     * Copies of the media files that point back at their creative.
     */
    @NonNull
    static List<MediaFile> resolve(@NonNull List<MediaFile> mediaFiles, @NonNull LinearCreative linear) {
        final List<MediaFile> result = new ArrayList<>(mediaFiles.size());
        for (MediaFile mediaFile : mediaFiles) {
            // Each file is rebuilt through its builder with the creative set; a rebuilt file that
            // comes back null is left out of the result.
            final MediaFile resolved = mediaFile.toBuilder().setLinear(linear).build();
            if (resolved != null) {
                result.add(resolved);
            }
        }
        return result;
    }

    static class Builder {

        private final List<MediaFile.Builder> builders = new ArrayList<>();

        Builder(@NonNull List<MediaFile> mediaFiles) {
            for (MediaFile mediaFile : mediaFiles) {
                builders.add(mediaFile.toBuilder());
            }
        }

        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "MediaFiles");
            // Children other than MediaFile are skipped whole, so their nested tags cannot end the
            // loop early; the loop stops on the MediaFiles end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("MediaFile".equalsIgnoreCase(parser.getName())) {
                        builders.add(new MediaFile.Builder(parser));
                    } else {
                        ParserUtils.skip(parser);
                    }
                }
            }
        }

        /**
         * The files that build; null when none does.
         */
        @Nullable
        List<MediaFile> build() {
            final List<MediaFile> result = new ArrayList<>(builders.size());
            for (MediaFile.Builder builder : builders) {
                final MediaFile mediaFile = builder.build();
                if (mediaFile != null) {
                    result.add(mediaFile);
                }
            }
            return result.isEmpty() ? null : result;
        }
    }
}
