/*
 * Holds the NativeAdView a native ad will render into. Its Builder stores either a fixed view or a
 * view factory, and create resolves that into a view, applies any attributes, and wraps it in an
 * immutable config.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.view.ViewGroup;

public class NativeAdConfig {

    final NativeAdView adView;

    private NativeAdConfig(NativeAdView adView) {
        this.adView = adView;
    }

    /**
     * Adapts a ready-made view to the factory interface, returning that same instance on every
     * call and ignoring context and parent.
     */
    static class FixedAdViewBuilder implements NativeAdView.Builder {

        private final NativeAdView adView;

        FixedAdViewBuilder(NativeAdView adView) {
            this.adView = adView;
        }

        @Override
        public NativeAdView createAdView(final Context context, final ViewGroup parent) {
            return adView;
        }

    }

    public static class Builder {

        private NativeAdView adView;
        private NativeAdView.Builder adViewBuilder;
        NativeAdView.Attributes attributes;

        public Builder setAdView(NativeAdView adView) {
            // setAdView and setAdViewBuilder share one slot, so whichever is called last wins.
            this.adViewBuilder = new FixedAdViewBuilder(adView);
            return this;
        }

        public Builder setAdViewBuilder(NativeAdView.Builder adViewBuilder) {
            this.adViewBuilder = adViewBuilder;
            return this;
        }

        public Builder setAdViewAttributes(NativeAdView.Attributes attributes) {
            // A null argument is ignored and keeps previously set attributes.
            if (attributes != null) {
                this.attributes = attributes;
            }
            return this;
        }

        NativeAdConfig create(Context context) {
            if (adViewBuilder != null) {
                // The parent is always null, so builders that size themselves from a parent, such
                // as the grid one, skip that step; with no builder set the view stays null.
                adView = adViewBuilder.createAdView(context, null);
            }
            if (adView != null && attributes != null) {
                adView.setAttributes(attributes);
            }
            return new NativeAdConfig(adView);
        }

    }

}
