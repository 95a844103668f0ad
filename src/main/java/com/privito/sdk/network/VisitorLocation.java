/*
 * Plain holder whose boxed Doubles let either coordinate stay null when unknown.
 */
package com.privito.sdk.network;

/**
 * The visitor's position as sent in ad requests.
 */
public class VisitorLocation {
    public Double latitude;
    public Double longitude;

    public VisitorLocation() {
    }
}
