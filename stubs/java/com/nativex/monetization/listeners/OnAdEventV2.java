/*
 * Stand-in for the NativeX SDK's ad event listener (com.nativex.monetization.listeners.OnAdEventV2).
 */
package com.nativex.monetization.listeners;

import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.mraid.AdInfo;

public interface OnAdEventV2 {
    void onEvent(AdEvent event, AdInfo adInfo, String message);
}
