/*
 * Defines the shared view of a creative, which is its media files and its companions, plus a
 * builder that turns either a parsed XML Creative element or an existing creative back into one
 * concrete creative. On the parser path, the Creative element's id, sequence and adID attributes
 * are copied into whichever child builder is created, so they end up on the built LinearCreative
 * or CompanionAds. The usual order of calls is parse or copy, then merge wrapper data, then build.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("PackageVisibleInnerClass" /* Interface is internal to some implementation and needs to be package-visible. */)
interface Creative {

    @Nullable
    List<MediaFile> getMediaFiles();

    @NonNull
    List<Companion> getCompanions();

    /**
     * Holds at most one builder of each kind. A later Linear or CompanionAds child in the same
     * element replaces an earlier one of that kind.
     */
    class Builder {

        @Nullable
        private LinearCreative.Builder linearBuilder;
        @SuppressWarnings({"CanBeFinal" /* Cannot be final in constructor. */, "FieldCanBeLocal" /* False positive. */})
        @Nullable
        private CompanionAds.Builder companionAdsBuilder;

        /**
         * Copying keeps the creative's own kind. Any other implementation leaves both builders
         * null, so build then returns null.
         */
        Builder(@NonNull Creative creative) {
            if (creative instanceof LinearCreative) {
                linearBuilder = ((LinearCreative) creative).toBuilder();
            } else if (creative instanceof CompanionAds) {
                companionAdsBuilder = ((CompanionAds) creative).toBuilder();
            }
        }

        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            // The parser must sit on a Creative start tag. The loop consumes events until the
            // matching end tag and only reacts to child start tags.
            parser.require(XmlPullParser.START_TAG, null, "Creative");
            final String id = parser.getAttributeValue(null, "id");
            final Integer sequence = ParserUtils.readIntegerAttribute(parser, "sequence");
            final String adId = parser.getAttributeValue(null, "adID");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    final String name = parser.getName();
                    if ("Linear".equalsIgnoreCase(name)) {
                        linearBuilder = (LinearCreative.Builder) new LinearCreative.Builder(parser)
                                .setId(id)
                                .setAdId(adId)
                                .setSequence(sequence);
                    } else if ("CompanionAds".equalsIgnoreCase(name)) {
                        companionAdsBuilder = (CompanionAds.Builder) new CompanionAds.Builder(parser)
                                .setId(id)
                                .setAdId(adId)
                                .setSequence(sequence);
                    } else {
                        // Anything other than Linear or CompanionAds is handed to
                        // ParserUtils.skip. The loop needs every child handler to finish on that
                        // child's end tag, or that end tag would end this loop early.
                        ParserUtils.skip(parser);
                    }
                }
            }
        }

        @NonNull
        Builder merge(@NonNull List<WrapperCreative> wrappers) {
            // Only linear creatives take wrapper data here, and only from WrapperLinearCreative
            // entries. Wrapper companion ads are added as separate creatives by
            // Creatives.Builder.merge.
            if (!wrappers.isEmpty() && (linearBuilder != null)) {
                for (WrapperCreative wrapper : wrappers) {
                    if (wrapper instanceof WrapperLinearCreative) {
                        linearBuilder.merge((WrapperLinearCreative) wrapper);
                    }
                }
            }
            return this;
        }

        @Nullable
        Creative build() {
            final Creative result;
            // Exactly one builder must be set. With neither, or with both a Linear and a
            // CompanionAds child, the result is null. The chosen builder can itself return null,
            // for example a Linear with no usable media files, and the list builder then drops
            // this creative.
            if ((linearBuilder == null) || (companionAdsBuilder == null)) {
                result = (linearBuilder != null) ? (Creative) linearBuilder.buildCreative()
                        : (companionAdsBuilder != null) ? (Creative) companionAdsBuilder.buildCreative() : null;
            } else {
                result = null;
            }
            return result;
        }
    }
}
