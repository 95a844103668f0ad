/*
 * Stand-in for the Chartboost SDK's error types (com.chartboost.sdk.Model.CBError).
 */
package com.chartboost.sdk.Model;

public class CBError {

    /**
     * The SDK's error enums have many more values.
     */
    public enum CBImpressionError {
        NO_AD_FOUND,
        SESSION_NOT_STARTED
    }

    public enum CBClickError {
        URI_INVALID
    }
}
