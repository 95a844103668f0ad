/*
 * Video adapter that can show its loaded ad.
 */
package com.privito.sdk.mediation;

public interface VideoMediationAdapter extends MediationAdapter {

    void showAd();
}
