/*
 * Turns a VAST XML string into the inline ads it leads to. process parses the string and keeps
 * InLine ads as they are. For each Wrapper it fetches the tag URI, processes the response the same
 * way, and merges the wrapper and its impressions into every inline ad found there. Recursion
 * depth is capped, and each parse or network failure is logged and ends only that branch. Each
 * document's ads are sorted by sequence before wrappers are expanded.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Xml;

import com.privito.sdk.network.http.HttpClient;
import com.privito.sdk.network.http.HttpResponse;
import com.privito.sdk.network.http.Request;
import com.privito.sdk.vast.util.VASTLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A parsed VAST document: its inline ads, with every Wrapper followed (up to a few levels) and
 * folded into the inline ads it leads to.
 */
public class Vast {

    private static final int MAX_WRAPPER_DEPTH = 5;

    @NonNull
    final List<InLineAd> ads;

    private Vast(@NonNull List<InLineAd> ads) {
        this.ads = Collections.unmodifiableList(ads);
    }

    /**
     * Parses VAST XML; null when it is not VAST or holds no playable inline ad. Wrappers are
     * fetched over the network, so call this off the main thread.
     */
    @Nullable
    public static Vast process(@Nullable String xml) {
        final List<InLineAd> ads = process(xml, 0);
        return (ads == null || ads.isEmpty()) ? null : new Vast(ads);
    }

    @Nullable
    private static List<InLineAd> process(@Nullable String xml, int depth) {
        // Depth 0 is the given document, so wrappers are followed through at most five fetched
        // documents; a chain that goes deeper yields nothing for that branch.
        if (xml == null || depth > MAX_WRAPPER_DEPTH) {
            return null;
        }
        final List<BaseAd> parsed;
        try {
            parsed = parse(xml);
        } catch (IOException | XmlPullParserException e) {
            VASTLog.e("VAST: failed to parse: " + e.getMessage());
            return null;
        }
        final List<InLineAd> result = new ArrayList<>();
        for (BaseAd ad : parsed) {
            if (ad instanceof InLineAd) {
                result.add((InLineAd) ad);
            } else if (ad instanceof WrapperAd) {
                final WrapperAd wrapper = (WrapperAd) ad;
                // A wrapper whose tag fails to fetch or parse contributes nothing, while the other
                // ads of this document are still kept.
                final List<InLineAd> wrapped = process(fetch(wrapper.vastAdTagUri), depth + 1);
                if (wrapped != null) {
                    for (InLineAd inLine : wrapped) {
                        // Merging happens on the way back up the recursion. An inline ad reached
                        // through two wrappers first takes the inner wrapper's data and
                        // impressions, then the outer's, so the impressions of every wrapper on
                        // the path end up on the ad.
                        final BaseAd merged = inLine.toBuilder().merge(wrapper).addImpressions(wrapper.impressions).buildAd();
                        if (merged != null) {
                            result.add((InLineAd) merged);
                        }
                    }
                }
            }
        }
        return result;
    }

    @NonNull
    private static List<BaseAd> parse(@NonNull String xml) throws IOException, XmlPullParserException {
        final XmlPullParser parser = Xml.newPullParser();
        // Namespace processing is off, so element names are compared as written, prefix included.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // Trimmed because the XML declaration must be the very first characters; leading
        // whitespace would make it a parse error.
        parser.setInput(new StringReader(xml.trim()));
        parser.nextTag();
        // The root name check is case-sensitive, unlike the matches on child names below, which
        // ignore case.
        parser.require(XmlPullParser.START_TAG, null, "VAST");
        final List<BaseAd> ads = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (!"Ad".equalsIgnoreCase(parser.getName())) {
                ParserUtils.skip(parser);
                continue;
            }
            // Read before descending into the Ad, since attributes can only be read while the
            // parser stands on its start tag. Each InLine or Wrapper child then becomes its own ad
            // carrying this id and sequence.
            final String id = parser.getAttributeValue(null, "id");
            final Integer sequence = ParserUtils.readIntegerAttribute(parser, "sequence");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                final BaseAd.Builder builder;
                if ("InLine".equalsIgnoreCase(parser.getName())) {
                    builder = new InLineAd.Builder(parser);
                } else if ("Wrapper".equalsIgnoreCase(parser.getName())) {
                    builder = new WrapperAd.Builder(parser);
                } else {
                    ParserUtils.skip(parser);
                    continue;
                }
                final BaseAd ad = builder.setId(id).setSequence(sequence).buildAd();
                if (ad != null) {
                    ads.add(ad);
                }
            }
        }
        // Ads with a sequence play in that order; the others follow in document order.
        final List<BaseAd> ordered = new ArrayList<>(ads);
        // Collections.sort is stable, so ads with equal sequence keep document order, and so do
        // all ads without one, which are ranked as Integer.MAX_VALUE. Example: sequences 2, none,
        // 1 become 1, 2, none.
        Collections.sort(ordered, new java.util.Comparator<BaseAd>() {
            @Override
            public int compare(BaseAd a, BaseAd b) {
                final int sa = a.sequence == null ? Integer.MAX_VALUE : a.sequence;
                final int sb = b.sequence == null ? Integer.MAX_VALUE : b.sequence;
                return sa < sb ? -1 : (sa == sb ? 0 : 1);
            }
        });
        return ordered;
    }

    @Nullable
    private static String fetch(@NonNull String url) {
        try {
            final HttpResponse<String> response = new HttpClient(false).execute(new Request.Builder().setUrl(url).build());
            // Any status below 400 counts as success and its body is parsed; 4xx and 5xx give
            // null, which process treats as no ads.
            return response.getStatusCode() < 400 ? response.getBody() : null;
        } catch (IOException e) {
            VASTLog.e("VAST: failed to fetch wrapped tag " + url + ": " + e.getMessage());
            return null;
        }
    }
}
