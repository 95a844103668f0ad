/*
 * Stand-in for the NativeX SDK's ad events (com.nativex.monetization.enums.AdEvent).
 */
package com.nativex.monetization.enums;

public enum AdEvent {
    USER_NAVIGATES_OUT_OF_APP,
    DISPLAYED,
    FETCHED,
    VIDEO_COMPLETED,
    DISMISSED,
    NO_AD,
    ERROR
}
