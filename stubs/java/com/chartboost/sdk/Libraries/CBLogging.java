/*
 * Stand-in for the Chartboost SDK's logging levels (com.chartboost.sdk.Libraries.CBLogging).
 */
package com.chartboost.sdk.Libraries;

public class CBLogging {

    /**
     * The SDK's Level also has INTEGRATION.
     */
    public enum Level {
        NONE,
        ALL
    }
}
