/*
 * Answers each position query by fetching the ad unit's stream positioning from storage and
 * delegating to it.
 */
package com.privito.sdk.nativead.recyclerview;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.nativead.PositionTranslator;

/**
 * The positions of a feed (ads included) that get an ad, as the handshake's IN_FEED settings of
 * the ad unit say; read each time, so settings that arrive later apply. No settings: no ads.
 */
class AdPositions implements PositionTranslator {

    private final AdUnitStorage adUnitStorage;

    AdPositions(AdUnitStorage adUnitStorage) {
        this.adUnitStorage = adUnitStorage;
    }

    @Override
    public boolean isAdPosition(int position) {
        final PositionTranslator translator = adUnitStorage.getStreamAdPositioning();
        // Null positioning means no ad anywhere. Before settings arrive, isAdPosition(3) is false.
        return translator != null && translator.isAdPosition(position);
    }
}
