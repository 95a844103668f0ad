/*
 * Stand-in for Facebook Audience Network (com.facebook.ads, the 4.x API): no ad server is
 * reached; every load answers "no fill" (error 1001), posted to the main looper.
 */
package com.facebook.ads;

/** Why a load failed. */
public class AdError {

    public static final int NO_FILL_ERROR_CODE = 1001;

    public static final AdError NO_FILL = new AdError(NO_FILL_ERROR_CODE, "No fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
