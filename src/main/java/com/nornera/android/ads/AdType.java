package com.nornera.android.ads;

/**
 * The kinds of ads the ad server delivers; the value is the name sent to the server and logged
 * with each view.
 */
public enum AdType {

    /**
     * Phone-sized display banner.
     */
    DISPLAY_BANNER_SMALL("display_banner_small"),
    /**
     * Tablet-sized (leaderboard) display banner.
     */
    DISPLAY_BANNER_TABLET("display_banner_tablet"),
    /**
     * Full-screen display ad.
     */
    DISPLAY_INTERSTITIAL("display_interstitial"),
    /**
     * Ad assets rendered by the app.
     */
    NATIVE("native"),
    /**
     * Ad shown as a system notification.
     */
    NOTIFICATION("notification"),
    /**
     * Free-form ad whose fields the app reads.
     */
    CUSTOM("custom");

    private final String mValue;

    AdType(String value) {
        mValue = value;
    }

    public final String getValue() {
        return mValue;
    }

    public boolean isDisplay() {
        return this == DISPLAY_BANNER_SMALL || this == DISPLAY_BANNER_TABLET || this == DISPLAY_INTERSTITIAL;
    }

    public boolean isNative() {
        return this == NATIVE;
    }

    public boolean isNotification() {
        return this == NOTIFICATION;
    }

    public boolean isCustom() {
        return this == CUSTOM;
    }

    @Override
    public final String toString() {
        return mValue;
    }
}
