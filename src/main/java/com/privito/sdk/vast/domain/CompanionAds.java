/*
 * A CompanionAds creative: a list of built companions, plus the inline ad that was set on its
 * builder. The parsing builder collects a Companion builder for each Companion child. create()
 * builds them all, drops those that fail, and yields null when none remain, so an ad never holds
 * an empty companion list. The creative has no media files of its own.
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
 * A CompanionAds creative: the companion banners of an ad.
 */
class CompanionAds extends BaseCreative implements Creative, WrapperCreative {

    @NonNull
    final List<Companion> companions;
    /**
     * Set only through Builder.setInLine; null if it was never called.
     */
    @Nullable
    final InLineAd inLine;

    private CompanionAds(@Nullable String id, @Nullable Integer sequence, @Nullable String adId,
                         @NonNull List<Companion> companions, @Nullable InLineAd inLine) {
        super(id, sequence, adId);
        this.companions = Collections.unmodifiableList(companions);
        this.inLine = inLine;
    }

    Builder toBuilder() {
        return new Builder(this);
    }

    @NonNull
    @Override
    public List<MediaFile> getMediaFiles() {
        // Companion creatives carry no video, so media is always empty here.
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public List<Companion> getCompanions() {
        return companions;
    }

    static class Builder extends BaseCreative.Builder {

        private final List<Companion.Builder> companions = new ArrayList<>();
        @Nullable
        private InLineAd inLine;

        /**
         * Turns each built companion back into a builder, so a copy can be built with changes.
         */
        private Builder(@NonNull CompanionAds companionAds) {
            super(companionAds);
            for (Companion companion : companionAds.companions) {
                companions.add(companion.toBuilder());
            }
        }

        /**
         * Only Companion children are kept; any other child is skipped whole.
         */
        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "CompanionAds");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("Companion".equalsIgnoreCase(parser.getName())) {
                        companions.add(new Companion.Builder(parser));
                    } else {
                        ParserUtils.skip(parser);
                    }
                }
            }
        }

        Builder setInLine(@NonNull InLineAd inLine) {
            this.inLine = inLine;
            return this;
        }

        @NonNull
        @Override
        Builder self() {
            return this;
        }

        /**
         * Null when no companion builds.
         */
        @Nullable
        @Override
        protected BaseCreative create(@Nullable String id, @Nullable Integer sequence, @Nullable String adId) {
            // Companions without a size or content build to null and are left out here.
            final List<Companion> built = new ArrayList<>(companions.size());
            for (Companion.Builder builder : companions) {
                final Companion companion = builder.build();
                if (companion != null) {
                    built.add(companion);
                }
            }
            // For example, three Companion children with only one valid give a one-item list; zero
            // valid give a null creative.
            return built.isEmpty() ? null : new CompanionAds(id, sequence, adId, built, inLine);
        }
    }
}
