/*
 * Collects the creatives of an ad. A builder parses a Creatives element or copies a list, folds in
 * data from wrapper creatives, and builds a list that leaves out any creative that fails to build.
 * resolve is the last step and runs once the owning InLineAd exists: it rebuilds each creative
 * with a back-reference to that ad. Both build and resolve filter out null results, so a creative
 * missing required parts disappears without failing the whole ad.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("PackageVisibleInnerClass" /* Class is internal to some implementation and needs to be package-visible. */)
abstract class Creatives {

    /**
     * Rebuilds each creative through setInLine so it can reach the ad's companions, keeping the
     * input order. Creatives of any other kind are left out. The result can be shorter than the
     * input: three creatives where one rebuilds to null give a list of two.
     */
    @NonNull
    static List<Creative> resolve(@NonNull List<Creative> creatives, InLineAd inLine) {
        final List<Creative> result = new ArrayList<>(creatives.size());
        for (Creative creative : creatives) {
            final Creative resolution;
            if (creative instanceof LinearCreative) {
                resolution = (Creative) ((LinearCreative) creative).toBuilder()
                        .setInLine(inLine)
                        .buildCreative();
            } else if (creative instanceof CompanionAds) {
                resolution = (Creative) ((CompanionAds) creative).toBuilder()
                        .setInLine(inLine)
                        .buildCreative();
            } else {
                resolution = null;
            }
            if (resolution != null) {
                result.add(resolution);
            }
        }
        return result;
    }

    static class Builder {

        /**
         * Null until a Creative child is parsed or a wrapper companion is merged. build treats
         * null and empty alike.
         */
        @Nullable
        private List<Creative.Builder> creativeBuilders;

        Builder(@NonNull List<Creative> creatives) {
            creativeBuilders = new ArrayList<>(creatives.size());
            for (Creative creative : creatives) {
                creativeBuilders.add(new Creative.Builder(creative));
            }
        }

        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            // Only Creative children become builders, in document order. Every other child goes to
            // skip.
            parser.require(XmlPullParser.START_TAG, null, "Creatives");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("Creative".equalsIgnoreCase(parser.getName())) {
                        if (creativeBuilders == null) {
                            creativeBuilders = new ArrayList<>();
                        }
                        creativeBuilders.add(new Creative.Builder(parser));
                    } else {
                        ParserUtils.skip(parser);
                    }
                }
            }
        }

        @NonNull
        Builder merge(@NonNull List<WrapperCreative> wrappers) {
            // An empty wrapper list returns without any change. Otherwise every existing creative
            // builder first merges the wrappers, and then each wrapper CompanionAds is appended as
            // its own creative, after the existing ones and in wrapper order. For example, two
            // parsed creatives plus one wrapper companion give three builders.
            if (!wrappers.isEmpty()) {
                if ((creativeBuilders != null) && !creativeBuilders.isEmpty()) {
                    for (Creative.Builder builder : creativeBuilders) {
                        builder.merge(wrappers);
                    }
                }
                // The companions are appended after the merge loop, so they are not merged
                // themselves. Creative.Builder.merge would ignore them anyway, since they have no
                // linear builder.
                final List<CompanionAds> companions = new ArrayList<>(wrappers.size());
                for (WrapperCreative wrapper : wrappers) {
                    if (wrapper instanceof CompanionAds) {
                        companions.add((CompanionAds) wrapper);
                    }
                }
                if (!companions.isEmpty()) {
                    if (creativeBuilders == null) {
                        creativeBuilders = new ArrayList<>();
                    }
                    for (CompanionAds companion : companions) {
                        creativeBuilders.add(new Creative.Builder(companion));
                    }
                }
            }
            return this;
        }

        @Nullable
        List<Creative> build() {
            final List<Creative> result;
            // Never returns an empty list. No builders, or builders that all build to null, give
            // null, and InLineAd.Builder.build treats that as an ad with no creatives.
            if ((creativeBuilders == null) || creativeBuilders.isEmpty()) {
                result = null;
            } else {
                final List<Creative> creatives = new ArrayList<>(creativeBuilders.size());
                for (Creative.Builder builder : creativeBuilders) {
                    final Creative creative = builder.build();
                    if (creative != null) {
                        creatives.add(creative);
                    }
                }
                result = creatives.isEmpty() ? null : creatives;
            }
            return result;
        }
    }
}
