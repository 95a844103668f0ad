package com.nornera.android.location;

/**
 * The enumeration of the possible errors from a {@link LocationListener} response. See the LocationService.
 */
public enum LocationError {

    /**
     * Device's wifi unavailable;
     */
    WIFI_UNAVAILABLE("Wifi Unavailable"),
    /**
     * Device's gps unavailable;
     */
    GPS_UNAVAILABLE("Gps Unavailable"),
    /**
     * Internet connection unavailable;
     **/
    NETWORK_UNAVAILABLE("Network Unavailable"),
    /**
     * Unauthorized call to the platform. Check the integration guide
     * and follow the required setup procedures.
     */
    UNAUTHORIZED("Unauthorized"),
    /**
     * Service temporarily unavailable
     */
    TEMPORARY_UNAVAILABLE("Temporary_Unavailable"),
    /**
     * Service unavailable
     */
    UNAVAILABLE("Unavailable"),
    /**
     * There were internal errors and the system could not produce a proper response.
     */
    INTERNAL_ERROR("Internal error");

    /**
     * Holds the readable label passed in by each constant; the same text is returned by both
     * getValue and toString.
     */
    private String mValue;

    LocationError(String value) {
        mValue = value;
    }
    
    public final String getValue() {
        return mValue;
    }

    @Override
    public final String toString() {
        return mValue;
    }
}
