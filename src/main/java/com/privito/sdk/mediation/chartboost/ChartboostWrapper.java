/*
 * Starts the Chartboost SDK at most once through this class and keeps the app ID and signature
 * used for that start.
 */
package com.privito.sdk.mediation.chartboost;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.chartboost.sdk.Chartboost;

class ChartboostWrapper {

    protected static volatile ChartboostWrapper instance;

    /**
     * Double-checked locking on a volatile field: the lock is taken only while no instance exists.
     * Arguments of later calls are ignored, so callers must compare the returned credentials with
     * their own.
     */
    public static ChartboostWrapper startWithAppId(@NonNull Activity app, @NonNull String appId, @NonNull String appSignature) {
        ChartboostWrapper localInstance = instance;
        if (localInstance == null) {
            synchronized (ChartboostWrapper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new ChartboostWrapper(app, appId, appSignature);
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    protected final String appId;
    protected final String appSignature;

    private ChartboostWrapper(@NonNull Activity app, @NonNull String appId, @NonNull String appSignature) {
        Chartboost.startWithAppId(app, appId, appSignature);
        this.appId = appId;
        this.appSignature = appSignature;
    }

}
