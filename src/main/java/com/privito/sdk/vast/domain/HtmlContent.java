/*
 * Holds the HTML markup for an ad unit together with the sources it came from: an HTML resource,
 * an iframe source, or a plain URL. The builder keeps only the sources, and build derives the
 * markup on each call. It prefers the resource's own HTML, then an iframe page around frameSrc,
 * then an iframe page around a network URL, and finally the URL text itself. toBuilder copies only
 * the sources, so rebuilding recomputes html instead of reusing the stored string.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.util.Locale;

@SuppressWarnings("PackageVisibleInnerClass" /* Class is internal to some implementation and needs to be package-visible. */)
class HtmlContent {

    /**
     * Set from what Builder.build derived, which only creates an instance when the markup is
     * non-null. It can be raw URL text when url is not a network address.
     */
    @NonNull
    final String html;
    @Nullable
    final String frameSrc;
    @Nullable
    final String url;
    @Nullable
    final HtmlResource resource;

    HtmlContent(@NonNull String html, @Nullable HtmlResource resource, @Nullable String frameSrc, @Nullable String url) {
        this.html = html;
        this.resource = resource;
        this.frameSrc = frameSrc;
        this.url = url;
    }

    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    static class Builder {

        @Nullable
        private String frameSrc;
        @Nullable
        private HtmlResource.Builder resource;
        @Nullable
        private String url;

        /**
         * Copies the sources only. The html string is not carried over and is derived again on
         * build.
         */
        private Builder(@NonNull HtmlContent content) {
            this.resource = (content.resource == null) ? null : content.resource.toBuilder();
            this.frameSrc = content.frameSrc;
            this.url = content.url;
        }

        Builder() {
            // Empty
        }

        Builder setResource(@Nullable HtmlResource.Builder resource) {
            this.resource = resource;
            return this;
        }

        Builder setFrameSrc(@Nullable String frameSrc) {
            this.frameSrc = frameSrc;
            return this;
        }

        Builder setUrl(@Nullable String url) {
            this.url = url;
            return this;
        }

        @Nullable
        HtmlContent build() {
            final HtmlContent result;
            // With no source at all there is nothing to render, so null is returned without
            // building the resource.
            if ((resource != null) || (frameSrc != null) || (url != null)) {
                final HtmlResource resource = (this.resource == null) ? null : this.resource.build();
                // The resource can be absent, build to null, or yield empty HTML. In each of these
                // cases the next fallback is tried.
                String html = (resource != null) ? resource.getHtml() : null;
                // frameSrc is used only when the resource gave no markup. TextUtils.htmlEncode
                // escapes its value before it goes into the iframe src attribute, so quotes in it
                // cannot close the attribute. The doubled percent signs in the template are format
                // escapes that become single percent signs in the CSS widths.
                if (TextUtils.isEmpty(html) && !TextUtils.isEmpty(frameSrc)) {
                    html = String.format(
                            Locale.getDefault(),
                            "<!doctype html><html><head><title>Ad Unit</title><style>html,body,.ad-container,.ad-container.ad-frame {background: transparent; }body {margin: 0;padding: 0;}.ad-container {display: block;position: absolute;top: 0;bottom: 0;left: 0;right: 0;overflow: hidden;text-align: center;}.ad-container.ad-frame {display: block;width: 100%%;height: 100%%;}</style></head><body><div class=\"ad-container\"><iframe class=\"ad-frame\"frameBorder=\"0\"src=\"%s\"></iframe></div><script type=\"text/javascript\">!function(a,b){var c=window.srcDoc;\"function\"==typeof define&&define.amd?define([\"exports\"],function(d){b(d,c),a.srcDoc=d}):\"object\"==typeof exports?b(exports,c):(a.srcDoc={},b(a.srcDoc,c))}(this,function(a,b){var c,d,e=!!(\"srcdoc\"in document.createElement(\"iframe\")),f={compliant:function(a,b){b&&a.setAttribute(\"srcdoc\",b)},legacy:function(a,b){var c;a&&a.getAttribute&&(b?a.setAttribute(\"srcdoc\",b):b=a.getAttribute(\"srcdoc\"),b&&(c=\"javascript: window.frameElement.getAttribute('srcdoc');\",a.setAttribute(\"src\",c),a.contentWindow&&(a.contentWindow.location=c)))}},g=a;if(g.set=f.compliant,g.noConflict=function(){return window.srcDoc=b,g},!e)for(g.set=f.legacy,d=document.getElementsByTagName(\"iframe\"),c=d.length;c--;)g.set(d[c])});</script></body></html>",
                            TextUtils.htmlEncode(frameSrc)
                    );
                }
                if (TextUtils.isEmpty(html)) {
                    // URLUtil.isNetworkUrl is true only for http and https addresses and false for
                    // null. Such a URL gets the same iframe page as frameSrc.
                    if (URLUtil.isNetworkUrl(url)) {
                        html = String.format(
                                Locale.getDefault(),
                                "<!doctype html><html><head><title>Ad Unit</title><style>html,body,.ad-container,.ad-container.ad-frame {background: transparent; }body {margin: 0;padding: 0;}.ad-container {display: block;position: absolute;top: 0;bottom: 0;left: 0;right: 0;overflow: hidden;text-align: center;}.ad-container.ad-frame {display: block;width: 100%%;height: 100%%;}</style></head><body><div class=\"ad-container\"><iframe class=\"ad-frame\"frameBorder=\"0\"src=\"%s\"></iframe></div><script type=\"text/javascript\">!function(a,b){var c=window.srcDoc;\"function\"==typeof define&&define.amd?define([\"exports\"],function(d){b(d,c),a.srcDoc=d}):\"object\"==typeof exports?b(exports,c):(a.srcDoc={},b(a.srcDoc,c))}(this,function(a,b){var c,d,e=!!(\"srcdoc\"in document.createElement(\"iframe\")),f={compliant:function(a,b){b&&a.setAttribute(\"srcdoc\",b)},legacy:function(a,b){var c;a&&a.getAttribute&&(b?a.setAttribute(\"srcdoc\",b):b=a.getAttribute(\"srcdoc\"),b&&(c=\"javascript: window.frameElement.getAttribute('srcdoc');\",a.setAttribute(\"src\",c),a.contentWindow&&(a.contentWindow.location=c)))}},g=a;if(g.set=f.compliant,g.noConflict=function(){return window.srcDoc=b,g},!e)for(g.set=f.legacy,d=document.getElementsByTagName(\"iframe\"),c=d.length;c--;)g.set(d[c])});</script></body></html>",
                                TextUtils.htmlEncode(url)
                        );
                    } else {
                        // A non-network url, such as a relative path or markup text, becomes the
                        // html as it is. When url is null here, html stays null and build returns
                        // null, even if a resource or frameSrc was set.
                        html = url;
                    }
                }
                // Example: with resource and frameSrc null and url an https address, the result
                // wraps the URL in the iframe page. With resource null, frameSrc empty and url
                // null, the result is null.
                result = (html != null) ? new HtmlContent(html, resource, frameSrc, url) : null;
            } else {
                result = null;
            }
            return result;
        }
    }
}
