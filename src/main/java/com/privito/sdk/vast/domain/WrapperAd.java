/*
 * Models a VAST Wrapper ad parsed from XML. The Builder reads its VASTAdTagURI and the Linear and
 * CompanionAds creatives under Creatives, while ad-wide children are handed to the base builder
 * through parseAdElement. create yields the ad only when a tag URI was found. As a BaseAd it
 * reports itself as a wrapper with no ads or media files of its own, and exposes the companions
 * gathered from its CompanionAds creatives.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A Wrapper ad: points at another VAST document (VASTAdTagURI) and carries impressions, tracking
 * and companions to add to the ads found there. Vast folds it into those inline ads.
 */
class WrapperAd extends BaseAd {

    @NonNull
    final String vastAdTagUri;
    @NonNull
    final List<WrapperCreative> creatives;

    private WrapperAd(@Nullable String id, @Nullable Integer sequence, @NonNull AdSystem adSystem,
                      @Nullable Impressions impressions, @NonNull List<Extension> extensions,
                      @NonNull String vastAdTagUri, @NonNull List<WrapperCreative> creatives) {
        super(id, sequence, adSystem, impressions, extensions);
        this.vastAdTagUri = vastAdTagUri;
        // Read-only view; entries are WrapperLinearCreative or CompanionAds, in document order.
        this.creatives = Collections.unmodifiableList(creatives);
    }

    @Override
    public boolean isWrapper() {
        return true;
    }

    /**
     * An unresolved wrapper stands for no inline ad.
     */
    @Override
    public List<Ad> getAds() {
        return Collections.emptyList();
    }

    @Override
    public Collection<MediaFile> getMediaFiles() {
        return Collections.emptyList();
    }

    @Override
    public List<Companion> getCompanions() {
        // Flattens the companions of every CompanionAds creative into a new list, in creative
        // order; Linear creatives add nothing, so a wrapper without CompanionAds gives an empty
        // list.
        final List<Companion> result = new ArrayList<>();
        for (WrapperCreative creative : creatives) {
            if (creative instanceof CompanionAds) {
                result.addAll(((CompanionAds) creative).companions);
            }
        }
        return result;
    }

    static class Builder extends BaseAd.Builder {

        private String vastAdTagUri;
        private final List<WrapperCreative> creatives = new ArrayList<>();

        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Wrapper");
            while (parser.next() != XmlPullParser.END_TAG) {
                // parseAdElement sees each child first; when it returns true the base builder has
                // taken that element and it is not examined here.
                if (parser.getEventType() != XmlPullParser.START_TAG || parseAdElement(parser)) {
                    continue;
                }
                final String name = parser.getName();
                if ("VASTAdTagURI".equalsIgnoreCase(name)) {
                    // When several VASTAdTagURI elements appear, the last one read wins, even if
                    // its content is null, which then makes create return null.
                    vastAdTagUri = ParserUtils.readContent(parser);
                } else if ("Creatives".equalsIgnoreCase(name)) {
                    readCreatives(parser);
                } else {
                    ParserUtils.skip(parser);
                }
            }
        }

        /**
         * Called on the Creatives start tag: the outer loop walks its Creative children and the
         * inner loop walks each Creative's children, each loop ending at the matching end tag.
         * Other children of Creatives and unknown children of Creative are skipped.
         */
        private void readCreatives(XmlPullParser parser) throws IOException, XmlPullParserException {
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (!"Creative".equalsIgnoreCase(parser.getName())) {
                    ParserUtils.skip(parser);
                    continue;
                }
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    final String name = parser.getName();
                    if ("Linear".equalsIgnoreCase(name)) {
                        creatives.add(WrapperLinearCreative.parse(parser));
                    } else if ("CompanionAds".equalsIgnoreCase(name)) {
                        // The builder may produce no creative, in which case nothing is added;
                        // otherwise its result is cast back to CompanionAds so it can be kept as a
                        // WrapperCreative.
                        final BaseCreative companions = new CompanionAds.Builder(parser).buildCreative();
                        if (companions != null) {
                            creatives.add((CompanionAds) companions);
                        }
                    } else {
                        ParserUtils.skip(parser);
                    }
                }
            }
        }

        @NonNull
        @Override
        Builder self() {
            // Lets BaseAd.Builder's fluent methods return this subtype.
            return this;
        }

        /**
         * Null without a VASTAdTagURI.
         */
        @Nullable
        @Override
        protected BaseAd create(@Nullable String id, @Nullable Integer sequence, @NonNull AdSystem adSystem,
                                @Nullable Impressions impressions, @NonNull List<Extension> extensions) {
            // id, sequence, adSystem, impressions and extensions come from the base builder.
            return vastAdTagUri == null ? null
                    : new WrapperAd(id, sequence, adSystem, impressions, extensions, vastAdTagUri, creatives);
        }
    }
}
