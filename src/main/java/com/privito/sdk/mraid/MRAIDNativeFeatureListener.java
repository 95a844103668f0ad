/*
 * Carries an MRAID ad's requests for device features to the host app, as calls, SMS, calendar
 * events, video, pictures and browser links. Each request passes along the raw string the ad
 * supplied.
 */
package com.privito.sdk.mraid;

/**
 * The device features an MRAID ad asks for; the host decides what each does.
 */
public interface MRAIDNativeFeatureListener {

    /**
     * Receives the whole tel: URL exactly as the ad followed it.
     */
    void mraidNativeFeatureCallTel(String url);

    void mraidNativeFeatureCreateCalendarEvent(String eventJSON);

    void mraidNativeFeaturePlayVideo(String url);

    void mraidNativeFeatureOpenBrowser(String url);

    void mraidNativeFeatureStorePicture(String url);

    void mraidNativeFeatureSendSms(String url);
}
