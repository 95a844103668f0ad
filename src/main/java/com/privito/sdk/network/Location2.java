package com.privito.sdk.network;

/**
 * The visitor's position as sent in ad requests.
 */
public class Location2 {
    public Double latitude;
    public Double longitude;

    public Location2() {
    }
}
