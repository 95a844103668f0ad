/*
 * Chooses which timestamped ads to drop once more are held than a cap scaled to the heap limit.
 * Entries are copied into read-only pairs, sorted oldest first, and taken from the front until the
 * cap remains; the chosen set keeps that removal order and cannot be modified.
 */
package com.privito.sdk.nativead.recyclerview;

import com.privito.sdk.nativead.NativeAdImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TimedAdTrimmer {

    /**
     * One ad per 6,291,456 bytes of maximum heap, clamped to 5 through 50: a 67,108,864-byte heap
     * gives round(10.67) = 11.
     */
    private static final int MAX_TIMED_ADS = (int) Math.min(50, Math.max(5, Math.round(
            Runtime.getRuntime().maxMemory() / 6.291456E006d
    )));
    /**
     * Ascending by timestamp so the oldest comes first; equal timestamps keep input order because
     * Collections.sort is stable, and a null timestamp throws on unboxing.
     */
    private static final Comparator<Map.Entry<NativeAdImpl, Long>> TIMESTAMP_ORDER = new Comparator<Map.Entry<NativeAdImpl, Long>>() {
        @Override
        public int compare(Map.Entry<NativeAdImpl, Long> lhsEntry, Map.Entry<NativeAdImpl, Long> rhsEntry) {
            return lhsEntry.getValue() < rhsEntry.getValue()
                    ? -1
                    : lhsEntry.getValue() > rhsEntry.getValue() ? 1 : 0;
        }
    };

    static Set<NativeAdImpl> selectAdsToTrim(Map<NativeAdImpl, Long> timedAds) {
        // trimEdge is how many ads must go; the cap is how many remain after the loop.
        final int trimEdge = timedAds.size() - MAX_TIMED_ADS;
        // At or under the cap nothing is trimmed and an empty set is returned.
        if (trimEdge <= 0) {
            return Collections.emptySet();
        }

        final List<Map.Entry<NativeAdImpl, Long>> sortedAds = sortByTimestamp(timedAds);
        final Set<NativeAdImpl> ads = new LinkedHashSet<>();
        // Removes the oldest entries until the cap remains: 14 ads with a cap of 11 gives trimEdge
        // 3, so 3 are removed and 11 kept.
        do {
            ads.add(sortedAds.remove(0).getKey());
        } while (sortedAds.size() > MAX_TIMED_ADS);

        return Collections.unmodifiableSet(ads);
    }

    /**
     * Each entry is copied into a TimestampedEntry holding the key and value as read now, so the
     * sorted list does not depend on the map's own entries.
     */
    static List<Map.Entry<NativeAdImpl, Long>> sortByTimestamp(Map<NativeAdImpl, Long> ads) {
        final List<Map.Entry<NativeAdImpl, Long>> list = new ArrayList<>(ads.size());

        for (Map.Entry<NativeAdImpl, Long> entry : ads.entrySet()) {
            list.add(new TimestampedEntry(entry));
        }
        Collections.sort(list, TIMESTAMP_ORDER);

        return list;
    }

    /**
     * Snapshot of one map entry; setValue and setTimestamp throw UnsupportedOperationException.
     */
    static class TimestampedEntry implements Map.Entry<NativeAdImpl, Long> {

        private final NativeAdImpl ad;
        private final Long timestamp;

        private TimestampedEntry(Map.Entry<NativeAdImpl, Long> entry) {
            this.ad = entry.getKey();
            this.timestamp = entry.getValue();
        }

        @Override
        public final NativeAdImpl getKey() {
            return getAd();
        }

        public final NativeAdImpl getAd() {
            return ad;
        }

        @Override
        public final Long getValue() {
            return getTimestamp();
        }

        public final Long getTimestamp() {
            return timestamp;
        }

        @Override
        public final Long setValue(Long object) {
            return setTimestamp(object);
        }

        public final Long setTimestamp(Long object) {
            throw new UnsupportedOperationException();
        }
    }
}
