/*
 * Records where ads sit among count data items in one combined list. placedAds maps a combined
 * position to an ad with its placement time, and targetPositions marks positions the translator
 * wants filled that hold no ad yet. Changes go through Builder: toBuilder copies the placements,
 * the edits apply to that copy, and build recomputes the targets. The pause, resume and destroy
 * methods forward lifecycle calls to each placed ad, and toDataPosition maps combined positions
 * back to data items.
 */
package com.privito.sdk.nativead;

import android.os.SystemClock;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.util.Printer;
import android.util.SparseBooleanArray;

import java.util.ArrayList;

class StreamAdPositions {

    private final int count;
    /**
     * Keys are positions in the combined list of data items and ads.
     */
    private final SparseArrayCompat<TimedNativeAd> placedAds;
    private final PositionTranslator translator;
    /**
     * Positions the translator selects that hold no ad yet; every build recomputes them.
     */
    private final SparseBooleanArray targetPositions;

    StreamAdPositions(int count, PositionTranslator positionTranslator, SparseArrayCompat<TimedNativeAd> placedPositions, SparseBooleanArray targetPositions) {
        this.count = count;
        this.placedAds = placedPositions;
        this.translator = positionTranslator;
        this.targetPositions = targetPositions;
    }

    /**
     * The builder clones placedAds, so its edits never change this snapshot's map, although the
     * TimedNativeAd objects themselves are shared.
     */
    Builder toBuilder() {
        return new Builder(this);
    }

    void pauseAds() {
        int size = placedAds.size();
        for (int i = size - 1; i >= 0; --i) {
            TimedNativeAd timedNativeAd = placedAds.valueAt(i);
            if (timedNativeAd != null) {
                timedNativeAd.nativeAd.onActivityPaused();
            }
        }
    }

    void resumeAds() {
        int size = placedAds.size();
        for (int i = size - 1; i >= 0; --i) {
            TimedNativeAd timedNativeAd = placedAds.valueAt(i);
            if (timedNativeAd != null) {
                timedNativeAd.nativeAd.onActivityResumed();
            }
        }
    }

    /**
     * Clears the map in place after destroying each ad, so this snapshot, and any builder made
     * from it afterwards, holds no ads.
     */
    void destroyAds(StreamAdPlacement.DataSourceCallback dataSourceCallback) {
        int size = placedAds.size();
        for (int i = size - 1; i >= 0; --i) {
            TimedNativeAd timedNativeAd = placedAds.valueAt(i);
            if (timedNativeAd != null) {
                timedNativeAd.nativeAd.onActivityDestroyed();
            }
        }
        this.placedAds.clear();
        this.targetPositions.clear();
    }

    boolean isTargetPosition(int position) {
        return this.targetPositions.get(position);
    }

    /**
     * Returns the smallest marked target above position, or -1; with targets {3, 8, 13}, position
     * 3 gives 8 and position 13 gives -1.
     */
    int nextTargetPosition(int position) {
        int nextPosition = -1;

        if (this.targetPositions.size() > 0) {
            for (int i = 0; i < this.targetPositions.size(); i++) {
                int key = this.targetPositions.keyAt(i);

                if (this.targetPositions.valueAt(i) && key > position) {
                    if (nextPosition >= 0) {
                        nextPosition = Math.min(nextPosition, key);
                    } else {
                        nextPosition = key;
                    }
                }
            }
        }

        return nextPosition;
    }

    NativeAdImpl getAdAt(int position) {
        int internalPosition = position;
        TimedNativeAd timedNativeAd = this.placedAds.get(internalPosition);

        return timedNativeAd == null ? null : timedNativeAd.nativeAd;
    }

    boolean isPlacedAt(int position) {
        return this.placedAds.indexOfKey(position) >= 0;
    }

    /**
     * Linear in startPosition, because each index below it is looked up separately.
     */
    private int countPlacedBefore(int startPosition) {
        int count = 0;
        for (int i = 0; i < startPosition; ++i) {
            if (isPlacedAt(i)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Length of the combined list: data items plus placed ads.
     */
    int getAdCount() {
        return this.count + this.placedAds.size();
    }

    /**
     * Subtracts the ads before position and clamps the result to [0, count - 1]. With ads at 2 and
     * 6 and count 10, position 7 maps to 5 and the ad at 2 maps to data item 2. A count of 0
     * always yields 0.
     */
    int toDataPosition(int position) {
        int dataPosition = position - countPlacedBefore(position);
        return Math.max(0, Math.min(this.count - 1, dataPosition));
    }

    /**
     * Returns the live map, not a copy.
     */
    SparseArrayCompat<TimedNativeAd> getPlacedAds() {
        return placedAds;
    }

    void dump(Printer pw, String prefix) {
        pw.println(prefix + "StreamAdPositions"
                + " (count:" + this.count + ") {"
                + Integer.toHexString(System.identityHashCode(this)) + "}");

        ArrayList<Integer> positions = new ArrayList<>();

        if (this.targetPositions.size() > 0) {
            for (int i = 0; i < this.targetPositions.size(); i++) {
                int key = this.targetPositions.keyAt(i);

                if (this.targetPositions.valueAt(i)) {
                    positions.add(key);
                }
            }
        }
        pw.println(prefix + "  targetPositions: [" + TextUtils.join(",", positions) + "]");

        pw.println(prefix + "  placedPositions (count:" + this.placedAds.size() + "):");

        if (this.placedAds.size() > 0) {
            for (int i = 0; i < this.placedAds.size(); i++) {
                TimedNativeAd timedNativeAd = this.placedAds.valueAt(i);

                if (timedNativeAd != null) {
                    pw.println(prefix + "    " + this.placedAds.keyAt(i));
                    timedNativeAd.nativeAd.dump(pw, "    " + prefix);
                }
            }
        }
    }

    static class Builder {
        private Integer count;
        private SparseArrayCompat<TimedNativeAd> placedAds;
        private PositionTranslator translator;

        Builder() {
        }

        private Builder(StreamAdPositions origin) {
            this.count = origin.count;
            this.translator = origin.translator;
            this.placedAds = origin.placedAds.clone();
        }

        Builder setCount(Integer count) {
            this.count = count;
            return this;
        }

        Builder setTranslator(PositionTranslator translator) {
            this.translator = translator;
            return this;
        }

        /**
         * A second ad at the same position replaces the first. The timestamp is taken now, which
         * makes this the newest ad when ads are ordered for removal.
         */
        Builder placeAd(int position, NativeAdImpl nativeAd) {
            if (placedAds == null) {
                placedAds = new SparseArrayCompat<>();
            }
            placedAds.put(position, new TimedNativeAd(nativeAd));

            return this;
        }

        /**
         * Matches by requestId rather than identity, so every placement with that request ID is
         * destroyed and removed. Walking from the end keeps the indexes still to be visited valid
         * while entries are removed.
         */
        Builder removeAd(NativeAdImpl nativeAd, boolean destroyed) {
            if (placedAds != null && placedAds.size() > 0) {
                for (int i = placedAds.size() - 1; i >= 0; i--) {
                    TimedNativeAd timedNativeAd = placedAds.valueAt(i);

                    if (timedNativeAd != null && timedNativeAd.nativeAd.requestId.equals(nativeAd.requestId)) {
                        timedNativeAd.nativeAd.onActivityDestroyed();
                        placedAds.remove(placedAds.keyAt(i));
                    }
                }
            }

            return this;
        }

        /**
         * Targets cover positions 0 to count + placed - 1, skip placed ones, and are computed only
         * when count > 0 and a translator is set. With count 10 and starts [2] with period 4, the
         * targets are 2 and 6; after an ad is placed at 2 the list has 11 items and the targets
         * become 6 and 10.
         */
        StreamAdPositions build() {
            if (count == null) {
                count = 0;
            }

            if (placedAds == null) {
                placedAds = new SparseArrayCompat<>();
            }

            SparseBooleanArray targetPositions = new SparseBooleanArray();

            if (count > 0 && translator != null) {
                int position = count + placedAds.size() - 1;
                while (position >= 0) {

                    if (translator.isAdPosition(position) && placedAds.indexOfKey(position) < 0) {
                        targetPositions.put(position, true);
                    }

                    --position;
                }
            }

            return new StreamAdPositions(count, translator, placedAds, targetPositions);
        }
    }

    static class TimedNativeAd {
        final NativeAdImpl nativeAd;
        final long timestamp;

        TimedNativeAd(NativeAdImpl nativeAd) {
            // SystemClock.uptimeMillis stops during deep sleep and restarts at boot, so these
            // timestamps are meaningful only compared with one another.
            this(nativeAd, SystemClock.uptimeMillis());
        }

        TimedNativeAd(NativeAdImpl nativeAd, long timestamp) {
            this.nativeAd = nativeAd;
            this.timestamp = timestamp;
        }
    }
}
