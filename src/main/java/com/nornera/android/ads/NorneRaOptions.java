/*
 * Keeps the SDK settings in one lazily created instance that getInstance hands to every caller.
 * AdRequester reads this same object when building each request, so setter calls made after
 * NorneRa.init still affect later requests.
 */
package com.nornera.android.ads;

import android.content.Context;

/**
 * The ads SDK's settings, one instance per process: the app's ads key, logging, and the devices
 * that get test ads.
 */
public class NorneRaOptions {

    /**
     * Created on the first getInstance call under the class lock; the private constructor makes it
     * the only instance.
     */
    private static NorneRaOptions instance;

    private boolean logEnabled;
    private String adsKey;
    private String[] developmentDevices = new String[0];

    private NorneRaOptions() {
    }

    public static synchronized NorneRaOptions getInstance(Context context) {
        if (instance == null) {
            instance = new NorneRaOptions();
        }
        return instance;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public void setAdsKey(String adsKey) {
        this.adsKey = adsKey;
    }

    public String getAdsKey() {
        return adsKey;
    }

    public void setDevelopmentDevices(String[] developmentDevices) {
        // Stores a copy, with null becoming an empty array, and the getter returns another copy,
        // so callers cannot change the stored list.
        this.developmentDevices = developmentDevices == null ? new String[0] : developmentDevices.clone();
    }

    public String[] getDevelopmentDevices() {
        return developmentDevices.clone();
    }
}
