/*
 * Holds the least share of a view, in percent, that must be on screen for it to count as visible.
 * The value is fixed once built and always lies within 0 to 100.
 */
package com.privito.sdk.mediation;

/**
 * How much of a view must be on screen for it to count as visible.
 */
public class VisibilityOptions {

    private static final int MAX_PERCENTAGE_VIEWED = 100;
    private static final int MIN_PERCENTAGE_VIEWED = 0;

    public final int minVisiblePercent;

    /**
     * Clamps the argument into 0..100.
     */
    public VisibilityOptions(int minVisiblePercent) {
        // Out-of-range input is pulled to the nearest bound: 150 becomes 100, -5 becomes 0, and 40
        // stays 40.
        if (minVisiblePercent >= MAX_PERCENTAGE_VIEWED) {
            this.minVisiblePercent = MAX_PERCENTAGE_VIEWED;
        } else {
            this.minVisiblePercent = (minVisiblePercent <= MIN_PERCENTAGE_VIEWED) ? MIN_PERCENTAGE_VIEWED : minVisiblePercent;
        }
    }
}
