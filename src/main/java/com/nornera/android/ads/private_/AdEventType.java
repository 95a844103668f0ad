/*
 * Defines the ad event kinds, each bound to its wire name. fromEventName maps a name back to its
 * constant, and toString returns the wire name, so each constant survives a round trip through its
 * string.
 */
package com.nornera.android.ads.private_;

public enum AdEventType
{
    AD_CLICKTHRU("AdClickThru"),
    AD_ERROR("Error"),
    AD_IMPRESSION("AdImpression"),
    AD_PAUSED("AdPaused"),
    AD_PLAYING("AdPlaying"),
    AD_VIDEO_COMPLETE("AdVideoComplete"),
    AD_VIDEO_FIRST_QUARTILE("AdVideoFirstQuartile"),
    AD_VIDEO_MIDPOINT("AdVideoMidpoint"),
    AD_VIDEO_START("AdVideoStart"),
    AD_VIDEO_THIRD_QUARTILE("AdVideoThirdQuartile"),
    /**
     * Its name is empty, and fromEventName also returns this constant for any string that matches
     * no case.
     */
    UNDEFINED("");

    private final String eventName;

    AdEventType(String eventName)
    {
        this.eventName = eventName;
    }

    /**
     * The match is exact and case-sensitive, so "adimpression" yields UNDEFINED. Because this is a
     * switch on a String, a null argument throws NullPointerException rather than returning
     * UNDEFINED.
     */
    public static AdEventType fromEventName(String event)
    {
        switch(event)
        {
            case "AdClickThru":
                return AdEventType.AD_CLICKTHRU;
            case "Error":
                return AdEventType.AD_ERROR;
            case "AdImpression":
                return AdEventType.AD_IMPRESSION;
            case "AdPaused":
                return AdEventType.AD_PAUSED;
            case "AdPlaying":
                return AdEventType.AD_PLAYING;
            case "AdVideoComplete":
                return AdEventType.AD_VIDEO_COMPLETE;
            case "AdVideoFirstQuartile":
                return AdEventType.AD_VIDEO_FIRST_QUARTILE;
            case "AdVideoMidpoint":
                return AdEventType.AD_VIDEO_MIDPOINT;
            case "AdVideoStart":
                return AdEventType.AD_VIDEO_START;
            case "AdVideoThirdQuartile":
                return AdEventType.AD_VIDEO_THIRD_QUARTILE;
            default:
                return AdEventType.UNDEFINED;
        }
    }


    /**
     * Returns the wire name rather than the constant name, so string concatenation and logging
     * give "AdVideoStart", not "AD_VIDEO_START".
     */
    @Override
    public final String toString()
    {
        return eventName;
    }
}
