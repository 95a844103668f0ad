/*
 * Creates and saves a visitor id only when none is stored yet, so an existing id is never
 * replaced. The source is picked in order: the advertising id, then ANDROID_ID, then a random
 * UUID. The app's package name is attached to whichever one is used.
 */
package com.privito.sdk.insights;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.privito.sdk.device.AdvertisingIdInfoRetriever;
import com.privito.sdk.logger.Logger;

import java.util.UUID;

/**
 * The job that is responsible for generating and storing the visitor id.
 */
class VisitorIdJob implements Runnable {

    private final Context context;

    VisitorIdJob(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        VisitorId visitorId = VisitorIdStorage.load(context);
        if (visitorId == null) {
            visitorId = createVisitorId();
            if (visitorId != null) {
                Logger.logPrivate("Insights | VisitorIdJob | New visitorId: " + visitorId);
                VisitorIdStorage.save(context, visitorId);
            }
        }
    }

    @Nullable
    @SuppressLint("HardwareIds")
    VisitorId createVisitorId() {
        final VisitorId.VisitorIdBuilder visitorIdBuilder = new VisitorId.VisitorIdBuilder();
        final String advertisingId = new AdvertisingIdInfoRetriever(context).getAdvertisingId();
        if (!TextUtils.isEmpty(advertisingId)) {
            visitorIdBuilder.setType(VisitorId.VisitorIdType.GAID).setValue(advertisingId);
        } else {
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) {
                visitorIdBuilder.setType(VisitorId.VisitorIdType.ANDROID_ID).setValue(androidId);
            } else {
                visitorIdBuilder.setType(VisitorId.VisitorIdType.INTERNAL_ID).setValue(UUID.randomUUID().toString());
            }
        }
        // Each branch above sets both type and value, so build gives null only when the package
        // name is null.
        return visitorIdBuilder.setPackageName(context.getPackageName()).build();
    }
}
