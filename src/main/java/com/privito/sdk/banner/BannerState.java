/*
 * Lists the states a banner moves through: isReady is false for INITIAL and LOADING and true for
 * LOADED, IMPRESSION and CLICK, so a banner counts as ready once an ad has loaded.
 */
package com.privito.sdk.banner;

public enum BannerState {
    INITIAL {
        @Override
        public final boolean isReady() {
            return false;
        }
    },
    LOADING {
        @Override
        public final boolean isReady() {
            return false;
        }
    },
    LOADED {
        @Override
        public final boolean isReady() {
            return true;
        }
    },
    IMPRESSION {
        @Override
        public final boolean isReady() {
            return true;
        }
    },
    CLICK {
        @Override
        public final boolean isReady() {
            return true;
        }
    };

    public abstract boolean isReady();
}
