/*
 * Holds the parts every ad shares, and a builder that collects them while an ad element is parsed.
 * Subclass builders call parseAdElement for each child start tag and handle the children it
 * rejects themselves. buildAd turns the collected state into fixed values: extensions are built, a
 * missing AdSystem becomes UNKNOWN, and impressions become null when there are none. The subclass
 * create() then makes the concrete ad. The copy constructor turns an existing ad back into a
 * builder, so a changed copy can be built.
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
 * What InLine and Wrapper ads share: the Ad element's id and sequence, the AdSystem, the
 * impression URLs and the extensions.
 */
abstract class BaseAd implements Ad {

    @Nullable
    final String id;
    @Nullable
    final Integer sequence;
    @NonNull
    final AdSystem adSystem;
    @Nullable
    final Impressions impressions;
    @NonNull
    final List<Extension> extensions;

    BaseAd(@Nullable String id,
           @Nullable Integer sequence,
           @NonNull AdSystem adSystem,
           @Nullable Impressions impressions,
           @NonNull List<Extension> extensions) {
        this.id = id;
        this.sequence = sequence;
        this.adSystem = adSystem;
        this.impressions = impressions;
        // The list is wrapped, not copied, so changes to the argument would show through; buildAd
        // always passes a fresh list.
        this.extensions = Collections.unmodifiableList(extensions);
    }

    /**
     * Subclasses supply self() for chained setters and create() for the concrete ad.
     */
    abstract static class Builder {

        @Nullable
        private String id;
        @Nullable
        private Integer sequence;
        @Nullable
        private AdSystem adSystem;
        @NonNull
        private final List<String> impressionUrls = new ArrayList<>();
        @NonNull
        private final List<Extension.Builder> extensions = new ArrayList<>();

        Builder() {
        }

        /**
         * Rebuilds builder state from a built ad: impression URLs are flattened back into the
         * list, and each extension is turned back into a builder.
         */
        Builder(@NonNull BaseAd ad) {
            id = ad.id;
            sequence = ad.sequence;
            adSystem = ad.adSystem;
            if (ad.impressions != null) {
                impressionUrls.addAll(ad.impressions.urls);
            }
            for (Extension extension : ad.extensions) {
                extensions.add(extension.toBuilder());
            }
        }

        Builder setId(@Nullable String id) {
            this.id = id;
            return self();
        }

        Builder setSequence(@Nullable Integer sequence) {
            this.sequence = sequence;
            return self();
        }

        Builder addExtension(@NonNull Extension.Builder extension) {
            extensions.add(extension);
            return self();
        }

        /**
         * Appends rather than replaces, so impressions from several sources add up; null is
         * ignored.
         */
        Builder addImpressions(@Nullable Impressions impressions) {
            if (impressions != null) {
                impressionUrls.addAll(impressions.urls);
            }
            return self();
        }

        /**
         * Reads an element every ad may hold (AdSystem, Impression, Extensions). Returns false,
         * without moving the parser, for any other element.
         */
        boolean parseAdElement(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            final String name = parser.getName();
            if ("AdSystem".equalsIgnoreCase(name)) {
                // The attribute must be read while the parser is still on the start tag, before
                // readContent moves past it.
                final String version = parser.getAttributeValue(null, "version");
                adSystem = new AdSystem(ParserUtils.readContent(parser), version);
                return true;
            }
            if ("Impression".equalsIgnoreCase(name)) {
                final String url = ParserUtils.readContent(parser);
                // An Impression with no text is still consumed, but adds no URL.
                if (url != null) {
                    impressionUrls.add(url);
                }
                return true;
            }
            if ("Extensions".equalsIgnoreCase(name)) {
                // Each child start tag goes to Extension.Builder or skip. The loop relies on both
                // leaving the parser on that child's end tag, so that the next END_TAG it meets
                // belongs to Extensions.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        if ("Extension".equalsIgnoreCase(parser.getName())) {
                            extensions.add(new Extension.Builder(parser));
                        } else {
                            ParserUtils.skip(parser);
                        }
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Returns the subclass builder, so chained calls keep its type.
         */
        @NonNull
        abstract Builder self();

        /**
         * May return null when the collected data does not form a valid ad.
         */
        @Nullable
        protected abstract BaseAd create(@Nullable String id,
                                         @Nullable Integer sequence,
                                         @NonNull AdSystem adSystem,
                                         @Nullable Impressions impressions,
                                         @NonNull List<Extension> extensions);

        @Nullable
        BaseAd buildAd() {
            final List<Extension> built = new ArrayList<>(extensions.size());
            for (Extension.Builder extension : extensions) {
                built.add(extension.build());
            }
            // For example, an ad with no AdSystem and no Impression elements is created with
            // AdSystem.UNKNOWN and null impressions, never an empty Impressions.
            return create(id, sequence, adSystem != null ? adSystem : AdSystem.UNKNOWN,
                    impressionUrls.isEmpty() ? null : new Impressions(impressionUrls), built);
        }
    }
}
