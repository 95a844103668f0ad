/*
 * Stand-in for the AdColony SDK, which no registry serves: configure records the app and zone ids
 * and reaches no ad server.
 */
package com.adcolony.sdk;

import android.app.Activity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class AdColony {
    private static String appId;
    private static List<String> zoneIds = Collections.emptyList();

    private AdColony() {
    }

    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        if (activity == null || appId == null || zoneIds == null || zoneIds.length == 0) {
            return false;
        }
        AdColony.appId = appId;
        AdColony.zoneIds = Arrays.asList(zoneIds);
        return true;
    }

    public static String getAppId() {
        return appId;
    }

    public static List<String> getZoneIds() {
        return zoneIds;
    }
}
