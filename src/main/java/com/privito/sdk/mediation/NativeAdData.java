/*
 * Holds one native ad's assets as immutable objects that change only through copy-and-rebuild
 * builders. NativeAdData.Builder reads the ad from JSON through AdData.Builder(JSONObject), which
 * fills only the texts and image URLs. NativeAdResourceLoader later adds drawables, and
 * NativeAdVastLoader adds the parsed VAST model. Each step calls newBuilder() on the current
 * value, edits the copy and builds a new object. Nested values are changed through a Setter, which
 * gets a builder prefilled with the current value or an empty one when there is none.
 */
package com.privito.sdk.mediation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.privito.sdk.nativead.model.NativeAssets;
import com.privito.sdk.vast.domain.VastMediaModel;
import com.privito.sdk.vast.domain.VastModel;

import org.json.JSONObject;

/**
 * The parts of a native ad (texts, images, rating, ad-choice) and where a click leads. From the
 * server it comes as the "native" object of a SHOW_AD command's params; adapters of other networks
 * fill an {@link AdData} through its builder.
 */
public class NativeAdData implements NativeAssets {

    /**
     * Gets a builder prefilled with the current value, or an empty one if there is none, and
     * returns the builder to build. Returning a different builder replaces the value outright;
     * NativeAdResourceLoader does this with downloaded images.
     */
    public interface Setter<B> {
        B set(B builder);
    }

    /**
     * Never null in a built instance, because Builder.build() returns null instead of making one
     * without it.
     */
    public final AdData adData;
    public final String destinationUrl;

    private NativeAdData(AdData adData, String destinationUrl) {
        this.adData = adData;
        this.destinationUrl = destinationUrl;
    }

    /**
     * The AdData reference is passed on, not copied. Sharing it is harmless because all of its
     * fields are final.
     */
    public Builder newBuilder() {
        return new Builder().setAdData(adData).setDestinationUrl(destinationUrl);
    }

    @Override
    public String getTitle() {
        return adData.title;
    }

    @Override
    public String getText() {
        return adData.text;
    }

    @Override
    public String getCallToAction() {
        return adData.callToAction;
    }

    @Override
    public Drawable getIcon() {
        // Image.from reads only a URL, so this stays null until a drawable is set, for example by
        // NativeAdResourceLoader.
        return adData.icon == null ? null : adData.icon.drawable;
    }

    @Override
    public Drawable getImage() {
        return adData.image == null ? null : adData.image.drawable;
    }

    @Override
    public Double getStarRating() {
        // Can be null even when a rating exists: JSON with a starRating object but no "value"
        // gives a Rating whose value is null.
        return adData.starRating == null ? null : adData.starRating.value;
    }

    @Override
    public AdData.AdChoice getAdChoice() {
        return adData.adChoice;
    }

    /**
     * Opens the ad's destination in whatever app handles the link.
     */
    public void openDestinationUrl(Context context) {
        // A null or empty destination makes the click do nothing.
        if (TextUtils.isEmpty(destinationUrl)) {
            return;
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the call start an activity from a non-Activity context,
            // such as the application context. Without it Android throws.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(destinationUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignore) {
        }
    }

    public static class Builder {
        private AdData adData;
        private String destinationUrl;

        public Builder() {
        }

        /**
         * Reads the "native" object of the params; without it build() gives null.
         */
        public Builder(JSONObject params) {
            // A null params object or one without "native" leaves adData null, so build() returns
            // null.
            final JSONObject json = params == null ? null : params.optJSONObject("native");
            if (json != null) {
                // Missing keys give null rather than an empty string, because of the null
                // fallback.
                destinationUrl = json.optString("destinationUrl", null);
                final AdData.Builder data = new AdData.Builder(json);
                // The ad's VAST tag (video) comes in the params next to "native".
                final String vast = params.optString("vast", null);
                // An empty "vast" string counts as missing, so no VastTag is made.
                if (!TextUtils.isEmpty(vast)) {
                    // The model starts null. NativeAdVastLoader fills it in later through
                    // setVastModel.
                    data.vastTag = new AdData.VastTag(vast, null);
                }
                adData = data.build();
            }
        }

        public Builder setAdData(AdData adData) {
            this.adData = adData;
            return this;
        }

        public Builder setDestinationUrl(String destinationUrl) {
            this.destinationUrl = destinationUrl;
            return this;
        }

        public NativeAdData build() {
            // Null means there was no ad data, for example a command without a "native" object.
            return adData == null ? null : new NativeAdData(adData, destinationUrl);
        }
    }

    /**
     * Immutable; to change a value, copy it through newBuilder() and build again.
     */
    public static class AdData {
        public final String title;
        public final String text;
        public final String callToAction;
        public final Image icon;
        public final Image image;
        public final Rating starRating;
        public final AdChoice adChoice;
        public final VastTag vastTag;

        private AdData(Builder builder) {
            title = builder.title;
            text = builder.text;
            callToAction = builder.callToAction;
            icon = builder.icon;
            image = builder.image;
            starRating = builder.starRating;
            adChoice = builder.adChoice;
            vastTag = builder.vastTag;
        }

        /** The parsed VAST model, or null when there is no tag or it is not parsed yet. */
        public VastModel getVastModel() {
            return vastTag == null ? null : vastTag.vast;
        }

        /** The video picked from the VAST model, or null. */
        public VastMediaModel getMediaModel() {
            final VastModel vast = getVastModel();
            return vast == null ? null : vast.mediaModel;
        }

        /**
         * A shallow copy that shares the nested Image, Rating, AdChoice and VastTag objects; they
         * are immutable too.
         */
        public Builder newBuilder() {
            Builder builder = new Builder();
            builder.title = title;
            builder.text = text;
            builder.callToAction = callToAction;
            builder.icon = icon;
            builder.image = image;
            builder.starRating = starRating;
            builder.adChoice = adChoice;
            builder.vastTag = vastTag;
            return builder;
        }

        public static class Builder {
            private String title;
            private String text;
            private String callToAction;
            private Image icon;
            private Image image;
            private Rating starRating;
            private AdChoice adChoice;
            private VastTag vastTag;

            public Builder() {
            }

            /**
             * Package-private; NativeAdData.Builder(JSONObject) uses it on the "native" object.
             * json must not be null.
             */
            Builder(final JSONObject json) {
                title = json.optString("title", null);
                text = json.optString("text", null);
                callToAction = json.optString("callToAction", null);
                // An absent "icon" object gives a null Image. A present one gives an Image that
                // has only its URL.
                icon = Image.from(json.optJSONObject("icon"));
                image = Image.from(json.optJSONObject("image"));
                final JSONObject rating = json.optJSONObject("starRating");
                if (rating != null) {
                    // Example: {"value":4.5} gives value 4.5 and scale 5, and
                    // {"value":3,"scale":10} gives 3 out of 10. The scale defaults to 5 when the
                    // key is missing.
                    starRating = new Rating.Builder()
                            .setValue(rating.has("value") ? rating.optDouble("value") : null)
                            .setScale(rating.optDouble("scale", 5))
                            .build();
                }
                final JSONObject choice = json.optJSONObject("adChoice");
                if (choice != null) {
                    // Made only when an "adChoice" object is present. Its icon may still be null.
                    adChoice = new AdChoice.Builder()
                            .setClickUrl(choice.optString("clickUrl", null))
                            .setIconImage(Image.from(choice.optJSONObject("icon")))
                            .build();
                }
            }

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setText(String text) {
                this.text = text;
                return this;
            }

            public Builder setCallToAction(String callToAction) {
                this.callToAction = callToAction;
                return this;
            }

            /**
             * Example: with an icon already set, setter.set(b) gets b prefilled with its URL and
             * drawable. The setter can call setDrawable on b and return it, and the rebuilt Image
             * keeps the URL.
             */
            public Builder setIcon(Setter<Image.Builder> setter) {
                icon = setter.set(icon == null ? new Image.Builder() : icon.newBuilder()).build();
                return this;
            }

            public Builder setImage(Setter<Image.Builder> setter) {
                image = setter.set(image == null ? new Image.Builder() : image.newBuilder()).build();
                return this;
            }

            public Builder setStarRating(Setter<Rating.Builder> setter) {
                starRating = setter.set(starRating == null ? new Rating.Builder() : starRating.newBuilder()).build();
                return this;
            }

            public Builder setAdChoice(Setter<AdChoice.Builder> setter) {
                adChoice = setter.set(adChoice == null ? new AdChoice.Builder() : adChoice.newBuilder()).build();
                return this;
            }

            /**
             * Edits only an existing tag. With no tag the setter is never called, so no tag can be
             * created here.
             */
            public Builder setVastTag(Setter<VastTag.Builder> setter) {
                if (vastTag != null) {
                    vastTag = setter.set(vastTag.newBuilder()).build();
                }
                return this;
            }

            /**
             * Package-private. NativeAdVastLoader uses it to attach the parsed model while keeping
             * the XML; with no tag it does nothing.
             */
            Builder setVastModel(VastModel vast) {
                if (vastTag != null) {
                    vastTag = new VastTag(vastTag.xml, vast);
                }
                return this;
            }

            public AdData build() {
                return new AdData(this);
            }
        }

        public static class Image {
            public final String url;
            public final Drawable drawable;

            private Image(String url, Drawable drawable) {
                this.url = url;
                this.drawable = drawable;
            }

            static Image from(JSONObject json) {
                // Reads only the URL. The drawable stays null until it is downloaded.
                return json == null ? null : new Builder().setUrl(json.optString("url", null)).build();
            }

            public Builder newBuilder() {
                return new Builder().setUrl(url).setDrawable(drawable);
            }

            public static class Builder {
                private String url;
                private Drawable drawable;

                public Builder setUrl(String url) {
                    this.url = url;
                    return this;
                }

                public Builder setDrawable(Drawable drawable) {
                    this.drawable = drawable;
                    return this;
                }

                public Image build() {
                    return new Image(url, drawable);
                }
            }
        }

        public static class Rating {
            /**
             * value is nullable; scale is always set and is 5 unless given.
             */
            public final Double value;
            public final double scale;

            private Rating(Double value, double scale) {
                this.value = value;
                this.scale = scale;
            }

            public Builder newBuilder() {
                return new Builder().setValue(value).setScale(scale);
            }

            public static class Builder {
                private Double value;
                private double scale = 5;

                public Builder setValue(Double value) {
                    this.value = value;
                    return this;
                }

                public Builder setScale(double scale) {
                    this.scale = scale;
                    return this;
                }

                public Rating build() {
                    return new Rating(value, scale);
                }
            }
        }

        /**
         * The VAST XML of the ad's video and, once parsed, its model.
         */
        public static class VastTag {
            /**
             * The VastTag.Builder can't change the XML; only the model can be replaced.
             */
            public final String xml;
            public final VastModel vast;

            VastTag(String xml, VastModel vast) {
                this.xml = xml;
                this.vast = vast;
            }

            public Builder newBuilder() {
                return new Builder(this);
            }

            public static class Builder {
                private final String xml;
                private VastModel vast;

                private Builder(VastTag tag) {
                    xml = tag.xml;
                    vast = tag.vast;
                }

                /** Changes the parsed model; does nothing before the tag is parsed. */
                public Builder setVast(Setter<VastModel.Builder> setter) {
                    if (vast != null) {
                        vast = setter.set(vast.newBuilder()).build();
                    }
                    return this;
                }

                public VastTag build() {
                    return new VastTag(xml, vast);
                }
            }
        }

        /**
         * Implements the SDK's AdChoice interface, which exposes the click URL; the icon stays as
         * a field here.
         */
        public static class AdChoice implements com.privito.sdk.nativead.model.AdChoice {
            public final Image icon;
            public final String clickUrl;

            private AdChoice(Image icon, String clickUrl) {
                this.icon = icon;
                this.clickUrl = clickUrl;
            }

            public Builder newBuilder() {
                return new Builder().setIconImage(icon).setClickUrl(clickUrl);
            }

            @Override
            public String getClickUrl() {
                return clickUrl;
            }

            public static class Builder {
                private Image icon;
                private String clickUrl;

                /**
                 * Public and Setter-based like the other image setters. setIconImage below is
                 * package-private and takes a finished Image directly, as the JSON parser needs.
                 */
                public Builder setIcon(Setter<Image.Builder> setter) {
                    icon = setter.set(icon == null ? new Image.Builder() : icon.newBuilder()).build();
                    return this;
                }

                Builder setIconImage(Image icon) {
                    this.icon = icon;
                    return this;
                }

                public Builder setClickUrl(String clickUrl) {
                    this.clickUrl = clickUrl;
                    return this;
                }

                public AdChoice build() {
                    return new AdChoice(icon, clickUrl);
                }
            }
        }
    }
}
