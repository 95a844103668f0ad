/*
 * Stand-in for Facebook Audience Network (com.facebook.ads, the 4.x API): no ad server is
 * reached; every load answers "no fill" (error 1001), posted to the main looper.
 */
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

/** Process-wide settings. */
public class AdSettings {

    private static final Set<String> TEST_DEVICES = new HashSet<String>();
    private static String mediationService;

    public static synchronized void setMediationService(String service) {
        mediationService = service;
    }

    /**
     * Only recorded; unlike the SDK, no test ads follow.
     */
    public static synchronized void addTestDevice(String deviceIdHash) {
        TEST_DEVICES.add(deviceIdHash);
    }
}
