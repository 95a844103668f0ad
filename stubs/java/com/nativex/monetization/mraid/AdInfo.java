/*
 * Stand-in for the NativeX SDK's ad description (com.nativex.monetization.mraid.AdInfo).
 */
package com.nativex.monetization.mraid;

public class AdInfo {

    private final String placement;

    public AdInfo(String placement) {
        this.placement = placement;
    }

    @Override
    public String toString() {
        return "AdInfo{" + placement + "}";
    }
}
