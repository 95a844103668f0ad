/*
 * Callbacks an adapter sends up during one ad's life: load start, failure with an AdapterStatus,
 * loaded, shown, clicked and closed; show and click each come in two forms, with and without URL
 * lists.
 */
package com.privito.sdk.mediation;

import java.util.List;

/**
 * What an adapter tells the ad that mediates it.
 */
public interface MediationListener {

    void onStartLoad();

    void onFailedToLoad(AdapterStatus status);

    void onBannerLoaded();

    void onBannerShow();

    /**
     * The impression, with the tracking URLs to call for it.
     */
    void onBannerShow(List<String> urls);

    void onBannerClicked();

    /**
     * The click, with the URLs to call for it and those to call for an impression not reported yet.
     */
    void onBannerClicked(List<String> navigateUrls, List<String> resolveUrls);

    void onBannerClose();
}
