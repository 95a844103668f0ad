/*
 * Describes one media file listed in a Linear element: delivery mode, type, size, bitrate, scaling
 * flags and its URL, plus a link back to its linear creative. Through that link a media file can
 * pick a companion, pick an icon and read the click-through URL; each of these returns null when
 * the link is missing. The builder reads attributes and the element's text content, or copies a
 * file. build requires url, delivery, type, width and height and returns null otherwise.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaFile {

    final String id;
    final DeliveryType delivery;
    final String url;
    public final String type;
    private final Integer bitrate;
    public final int width;
    public final int height;
    private final Boolean scalable;
    private final Boolean maintainAspectRatio;

    /**
     * Null when the file was built without a linear creative. pickCompanion, pickIcon and
     * getClickThroughUrl then return null.
     */
    @Nullable
    final LinearCreative linear;

    MediaFile(@Nullable String id,
              DeliveryType delivery,
              @NonNull String type,
              @Nullable Integer bitrate,
              int width,
              int height,
              @Nullable Boolean scalable,
              @Nullable Boolean maintainAspectRatio,
              @NonNull String url,
              @Nullable LinearCreative linear) {
        this.id = id;
        this.delivery = delivery;
        this.url = url;
        this.type = type;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.scalable = scalable;
        this.maintainAspectRatio = maintainAspectRatio;
        this.linear = linear;
    }

    @Nullable
    Companion pickCompanion(@Nullable Companion.Picker picker) {
        return (linear != null) ? linear.pickCompanion(picker) : null;
    }

    @Nullable
    Icon pickIcon(@Nullable Icon.Picker picker) {
        return (linear != null) ? linear.pickIcon(picker) : null;
    }

    @Nullable
    String getClickThroughUrl() {
        // Each link in the chain can be absent, and a missing one gives null instead of an
        // exception.
        return (linear != null) && (linear.videoClicks != null) && (linear.videoClicks.clickThrough != null)
                ? linear.videoClicks.clickThrough.url : null;
    }

    Builder toBuilder() {
        return new Builder(this);
    }

    enum DeliveryType {
        STREAMING,
        PROGRESSIVE;

        /**
         * Matches the enum name ignoring case, so "Progressive" maps to PROGRESSIVE. Null or any
         * other value returns null, which later makes build return null.
         */
        public static DeliveryType fromString(@Nullable String string) {
            DeliveryType result = null;
            for (DeliveryType value : values()) {
                if (value.name().equalsIgnoreCase(string)) {
                    result = value;
                    break;
                }
            }
            return result;
        }
    }

    static class Builder {

        private final String id;
        private final DeliveryType delivery;
        private final String type;
        private final Integer bitrate;
        /**
         * Width and height are boxed here so a missing attribute stays null and build can reject
         * it. The built file holds them as int.
         */
        private final Integer width;
        private final Integer height;
        private final Boolean scalable;
        private final Boolean maintainAspectRatio;
        private final String url;

        private LinearCreative linear;

        /**
         * Copies every attribute but not the linear creative, which stays null until setLinear is
         * called.
         */
        private Builder(MediaFile mediaFile) {
            id = mediaFile.id;
            delivery = mediaFile.delivery;
            type = mediaFile.type;
            bitrate = mediaFile.bitrate;
            width = mediaFile.width;
            height = mediaFile.height;
            scalable = mediaFile.scalable;
            maintainAspectRatio = mediaFile.maintainAspectRatio;
            url = mediaFile.url;
        }

        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "MediaFile");
            id = parser.getAttributeValue(null, "id");
            delivery = DeliveryType.fromString(parser.getAttributeValue(null, "delivery"));
            type = parser.getAttributeValue(null, "type");
            bitrate = ParserUtils.readIntegerAttribute(parser, "bitrate");
            width = ParserUtils.readIntegerAttribute(parser, "width");
            height = ParserUtils.readIntegerAttribute(parser, "height");
            scalable = ParserUtils.readBooleanAttribute(parser, "scalable");
            maintainAspectRatio = ParserUtils.readBooleanAttribute(parser, "maintainAspectRatio");
            // The URL is the element's text content. Afterwards the parser must be on the
            // MediaFile end tag, otherwise require throws.
            url = ParserUtils.readContent(parser);
            parser.require(XmlPullParser.END_TAG, null, "MediaFile");
        }

        public Builder setLinear(LinearCreative linear) {
            this.linear = linear;
            return this;
        }

        @Nullable
        MediaFile build() {
            // All five of url, delivery, type, width and height must be present; id, bitrate and
            // the two flags are optional. For example, a file with no delivery attribute builds to
            // null. Width and height are unboxed only after the null checks pass.
            return ((url != null) && (delivery != null) && (type != null) && (width != null) && (height != null))
                    ? new MediaFile(id, delivery, type, bitrate, width, height, scalable, maintainAspectRatio, url, linear)
                    : null;
        }
    }
}
