/*
 * Wraps a NativeAdResourceLoader.Options built from two flags, and hands equality and hashing to
 * it. So configs compare equal exactly when their options do, and can be used as map keys.
 */
package com.privito.sdk.nativead;

import com.privito.sdk.mediation.NativeAdResourceLoader;

/**
 * What a native assets ad loads before it is reported loaded: by default the icon and the main
 * image are downloaded; a caller that draws them from their URLs can switch that off.
 */
public class NativeAssetsConfig {

    /**
     * Both flags are true, as the Builder starts them.
     */
    public static final NativeAssetsConfig DEFAULT = new Builder().build();

    /**
     * Package-private, so only code in this package reads the options that drive loading.
     */
    final NativeAdResourceLoader.Options options;

    private NativeAssetsConfig(NativeAdResourceLoader.Options options) {
        this.options = options;
    }

    @Override
    public boolean equals(Object o) {
        // Equal exactly when the wrapped options are equal by their own equals. hashCode stays
        // consistent with this by using the same object.
        return this == o || (o instanceof NativeAssetsConfig && options.equals(((NativeAssetsConfig) o).options));
    }

    @Override
    public int hashCode() {
        return options.hashCode();
    }

    public static class Builder {

        private boolean loadIcon = true;
        private boolean loadImage = true;

        public Builder setLoadIcon(boolean loadIcon) {
            this.loadIcon = loadIcon;
            return this;
        }

        public Builder setLoadImage(boolean loadImage) {
            this.loadImage = loadImage;
            return this;
        }

        public NativeAssetsConfig build() {
            // Every build makes new Options. Equality between builds therefore rests on Options
            // comparing by value.
            return new NativeAssetsConfig(new NativeAdResourceLoader.Options(loadIcon, loadImage));
        }
    }
}
