/*
 * Stand-in for the MoPub SDK's static native ad (com.mopub.nativeads.StaticNativeAd): the fields
 * a network's static ad fills in.
 */
package com.mopub.nativeads;

/**
 * No setters here; subclasses write the protected fields directly, while the SDK's class offers
 * setTitle and the like.
 */
public abstract class StaticNativeAd extends BaseNativeAd {

    protected String title;
    protected String text;
    protected String callToAction;
    protected String iconImageUrl;
    protected String mainImageUrl;
    protected Double starRating;
    protected String privacyInformationIconImageUrl;
    protected String privacyInformationIconClickThroughUrl;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }

    public Double getStarRating() {
        return starRating;
    }

    public String getPrivacyInformationIconImageUrl() {
        return privacyInformationIconImageUrl;
    }

    public String getPrivacyInformationIconClickThroughUrl() {
        return privacyInformationIconClickThroughUrl;
    }
}
