/*
 * The content of a companion or icon resource, which is either markup or a static resource URL
 * with its MIME type. getHtml turns either form into HTML for display. parse is the shared entry
 * point used by the element builders: it hands static and HTML resources to an HtmlContent.Builder
 * as HtmlResource builders, and passes iframe sources on as a frame source.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * An HTMLResource (markup) or a StaticResource (an image URL) of a companion or icon.
 */
class HtmlResource {

    @Nullable
    final String html;
    @Nullable
    final String staticUrl;
    @Nullable
    final String creativeType;

    private HtmlResource(@Nullable String html, @Nullable String staticUrl, @Nullable String creativeType) {
        this.html = html;
        this.staticUrl = staticUrl;
        this.creativeType = creativeType;
    }

    /**
     * The markup itself, or for a static image a page that shows it; null for other static types.
     */
    @Nullable
    String getHtml() {
        // Markup takes precedence; a static URL is used only when no non-empty markup is present.
        if (!TextUtils.isEmpty(html)) {
            return html;
        }
        // A static resource counts as an image when its type is missing or starts with image/,
        // ignoring case, so "Image/PNG" matches. htmlEncode escapes the URL so that quotes in it
        // cannot end the src attribute.
        if (!TextUtils.isEmpty(staticUrl) && (creativeType == null || creativeType.toLowerCase().startsWith("image/"))) {
            return "<html><body style=\"margin:0;padding:0\"><img src=\"" + TextUtils.htmlEncode(staticUrl)
                    + "\" width=\"100%\" height=\"100%\"/></body></html>";
        }
        return null;
    }

    Builder toBuilder() {
        return new Builder().setHtml(html).setStatic(staticUrl, creativeType);
    }

    static class Builder {

        private String html;
        private String staticUrl;
        private String creativeType;

        Builder setHtml(@Nullable String html) {
            this.html = html;
            return this;
        }

        Builder setStatic(@Nullable String url, @Nullable String creativeType) {
            this.staticUrl = url;
            this.creativeType = creativeType;
            return this;
        }

        @Nullable
        HtmlResource build() {
            // Null when neither form was given. An empty string still builds, but getHtml may then
            // return null.
            return (html != null || staticUrl != null) ? new HtmlResource(html, staticUrl, creativeType) : null;
        }
    }

    /**
     * Reads the resource children (StaticResource, HTMLResource, IFrameResource) shared by
     * Companion and Icon elements into an HtmlContent builder. Returns false for other elements.
     */
    static boolean parse(@NonNull org.xmlpull.v1.XmlPullParser parser, @NonNull HtmlContent.Builder content)
            throws java.io.IOException, org.xmlpull.v1.XmlPullParserException {
        final String name = parser.getName();
        if ("StaticResource".equalsIgnoreCase(name)) {
            // creativeType is read before readContent moves the parser off the start tag.
            final String type = parser.getAttributeValue(null, "creativeType");
            content.setResource(new Builder().setStatic(ParserUtils.readContent(parser), type));
            return true;
        }
        if ("HTMLResource".equalsIgnoreCase(name)) {
            content.setResource(new Builder().setHtml(ParserUtils.readContent(parser)));
            return true;
        }
        if ("IFrameResource".equalsIgnoreCase(name)) {
            // An iframe source is not stored as an HtmlResource; it goes to the content builder's
            // frame source instead.
            content.setFrameSrc(ParserUtils.readContent(parser));
            return true;
        }
        return false;
    }
}
