/*
 * Removes from a timestamp map every ad currently placed inside the visible range, returning a
 * read-only result; the input map is not modified.
 */
package com.privito.sdk.nativead.recyclerview;

import android.support.v4.util.SparseArrayCompat;

import com.privito.sdk.nativead.NativeAdImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class VisibleAdsFilter {

    static Map<NativeAdImpl, Long> excludeVisibleAds(Map<NativeAdImpl, Long> nativeAds,
                                                     SparseArrayCompat<NativeAdImpl> placedPositions,
                                                     VisibleRange visibleRange) {
        return Collections.unmodifiableMap(excludeAds(nativeAds, collectVisibleAds(placedPositions, visibleRange)));
    }

    static HashMap<NativeAdImpl, Long> excludeAds(
            Map<NativeAdImpl, Long> nativeAds,
            Set<NativeAdImpl> skippedAds) {
        // Builds a new map, so an empty skip set yields a full copy of the input.
        final HashMap<NativeAdImpl, Long> ads = new HashMap<>();

        for (Map.Entry<NativeAdImpl, Long> entry : nativeAds.entrySet()) {
            if (!skippedAds.contains(entry.getKey())) {
                ads.put(entry.getKey(), entry.getValue());
            }
        }
        return ads;
    }

    static Set<NativeAdImpl> collectVisibleAds(
            SparseArrayCompat<NativeAdImpl> placedPositions,
            VisibleRange visibleRange) {
        final int start = visibleRange.start;
        final int end = visibleRange.end;
        final Set<NativeAdImpl> ads = new HashSet<>();

        // Bounds are inclusive at both ends: with range 3 to 6, ads at 3 and at 6 count as
        // visible; null slots are skipped, and an ad placed in several slots appears once.
        for (int i = placedPositions.size() - 1; i >= 0; --i) {
            final int position = placedPositions.keyAt(i);
            final NativeAdImpl nativeAd = placedPositions.valueAt(i);
            if (nativeAd != null && start <= position && position <= end) {
                ads.add(nativeAd);
            }
        }
        return ads;
    }
}
