/*
 * Lets feed code ask, one index at a time, whether a list position is reserved for an ad.
 */
package com.privito.sdk.nativead;

/**
 * Tells which positions of a list hold ads.
 */
public interface PositionTranslator {

    boolean isAdPosition(int position);
}
