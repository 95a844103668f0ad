/*
 * Models an inline ad, whose creatives are carried directly: isWrapper is false and getAds returns
 * only itself. The builder parses an InLine element or copies an existing ad, can merge a wrapper
 * ad's extensions and creatives into it, and builds only when a title and at least one usable
 * creative are present. Construction rebuilds every creative with a back-reference to the new ad,
 * and linear creatives use that reference in pickCompanion to reach companions from other
 * creatives.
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

@SuppressWarnings("PackageVisibleInnerClass" /* Class is internal to some implementation and needs to be package-visible. */)
class InLineAd extends BaseAd {

    @NonNull
    final List<Creative> creatives;
    @Nullable
    final String adTitle;

    private InLineAd(@Nullable String id,
                     @Nullable Integer sequence,
                     @NonNull AdSystem adSystem,
                     @Nullable String adTitle,
                     @Nullable Impressions impressions,
                     @NonNull List<Extension> extensions,
                     @NonNull List<Creative> creatives) {
        // Base fields and the title are set before the creatives. resolve runs last because it
        // hands this to each rebuilt creative, and while it runs the creatives field itself is
        // still unset.
        super(id, sequence, adSystem, impressions, extensions);
        this.adTitle = adTitle;
        // The stored list holds the rebuilt creatives, not the ones passed in, and is read-only.
        this.creatives = Collections.unmodifiableList(Creatives.resolve(creatives, this));
    }

    @Nullable
    public Companion pickCompanion(@Nullable Companion.Picker picker) {
        Companion result = null;
        final Collection<Companion> companions = new ArrayList<>();
        for (Creative creative : creatives) {
            companions.addAll(creative.getCompanions());
        }
        if (!companions.isEmpty()) {
            result = (picker != null) ? picker.pick(companions) : companions.iterator().next();
        }
        return result;
    }

    @SuppressWarnings("MethodReturnAlwaysConstant")
    @Override
    public boolean isWrapper() {
        return false;
    }

    @Override
    public List<Ad> getAds() {
        return Collections.<Ad>singletonList(this);
    }

    @NonNull
    @Override
    public Collection<MediaFile> getMediaFiles() {
        // Media files come from every creative, in creative order. The initial capacity is only a
        // size hint.
        final List<MediaFile> result = new ArrayList<>(creatives.size());
        for (Creative creative : creatives) {
            result.addAll(creative.getMediaFiles());
        }
        return result;
    }

    @Override
    public List<Companion> getCompanions() {
        // Linear creatives contribute an empty list, so only the other creatives can add entries.
        final List<Companion> result = new ArrayList<>(creatives.size());
        for (Creative creative : creatives) {
            result.addAll(creative.getCompanions());
        }
        return result;
    }

    Builder toBuilder() {
        return new Builder(this);
    }

    static class Builder extends BaseAd.Builder {

        @Nullable
        private Creatives.Builder creatives;
        @Nullable
        private String adTitle;

        /**
         * Turns the ad back into builder form. The creatives are copied from the already rebuilt
         * list, so they still reference this ad until resolved again.
         */
        Builder(@NonNull InLineAd inLine) {
            super(inLine);
            adTitle = inLine.adTitle;
            creatives = new Creatives.Builder(inLine.creatives);
        }

        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "InLine");
            // Child elements the base builder recognises are consumed by parseAdElement when it
            // returns true. AdTitle and Creatives are handled here and any other child is skipped.
            // A second Creatives element replaces the first.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parseAdElement(parser)) {
                    continue;
                }
                final String name = parser.getName();
                if ("AdTitle".equalsIgnoreCase(name)) {
                    adTitle = ParserUtils.readText(parser, name);
                } else if ("Creatives".equalsIgnoreCase(name)) {
                    creatives = new Creatives.Builder(parser);
                } else {
                    ParserUtils.skip(parser);
                }
            }
        }

        @Override
        @NonNull
        Builder self() {
            return this;
        }

        /**
         * Sends the base builder's creation step to build, so the base fields it collected reach
         * the InLineAd constructor.
         */
        @Override
        @Nullable
        protected BaseAd create(@Nullable String id,
                                @Nullable Integer sequence,
                                @NonNull AdSystem adSystem,
                                @Nullable Impressions impressions,
                                @NonNull List<Extension> extensions) {
            return build(id, sequence, adSystem, impressions, extensions);
        }

        /**
         * Wrapper extensions are appended after the ad's own. Wrapper creatives, including wrapper
         * companion ads, are merged only when this ad has a Creatives builder; without one they
         * are dropped.
         */
        Builder merge(@NonNull WrapperAd wrapper) {
            if (!wrapper.extensions.isEmpty()) {
                for (Extension extension : wrapper.extensions) {
                    addExtension(extension.toBuilder());
                }
            }
            if (!wrapper.creatives.isEmpty() && creatives != null) {
                creatives.merge(wrapper.creatives);
            }
            return this;
        }

        @Nullable
        protected InLineAd build(@Nullable String id,
                                 @Nullable Integer sequence,
                                 @NonNull AdSystem adSystem,
                                 @Nullable Impressions impressions,
                                 @NonNull List<Extension> extensions) {
            final InLineAd result;
            // Both a title and a non-empty creative list are required. A missing AdTitle element,
            // or creatives that all fail to build, give null. An empty title string still passes,
            // since only null is checked.
            if (adTitle != null) {
                final List<Creative> creatives = (this.creatives == null) ? null : this.creatives.build();
                if (creatives != null && !creatives.isEmpty()) {
                    result = new InLineAd(id, sequence, adSystem, adTitle, impressions, extensions, creatives);
                } else {
                    result = null;
                }
            } else {
                result = null;
            }
            return result;
        }
    }
}
