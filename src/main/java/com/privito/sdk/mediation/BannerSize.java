/*
 * Lists ad sizes, each with a width and a height in dp held in public final fields set once by the
 * constructor.
 */
package com.privito.sdk.mediation;

/**
 * Ad sizes in dp. The interstitial size is the screen's, worked out when a request is built.
 */
public enum BannerSize {
    BANNER_SIZE_320x50(320, 50),
    BANNER_SIZE_728x90(728, 90),
    BANNER_SIZE_INTERSTITIAL(0, 0);

    public final int width;
    public final int height;

    BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
