/*
 * Keeps a sorted sparse map from adapter position to placed ad, each ad's placement time, and the
 * wrapped adapter's item count. The adapter count is items plus ads. placeAds trims old off-screen
 * ads and fills empty ad positions near the visible range, returning removals and inserts in order
 * for the adapter to apply. Every insert or removal shifts the keys after it, so positions stay
 * contiguous with the items. pause stops placing and forwards the pause to the ads, and destroy
 * destroys every ad and empties both maps.
 */
package com.privito.sdk.nativead.recyclerview;

import android.os.SystemClock;
import android.support.v4.util.SparseArrayCompat;
import android.util.Printer;

import com.privito.sdk.nativead.NativeAdImpl;
import com.privito.sdk.nativead.StreamAdSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The ads placed into a wrapped adapter's items: which adapter positions (ads included) hold an
 * ad, and the mapping between those positions and the wrapped adapter's own.
 */
class PlacedAds {

    private final StreamAdSource adSource;
    private final AdPositions adPositions;
    /**
     * SparseArrayCompat keeps keys in ascending order. countAdsBefore, getAdjustedPosition and
     * insertAt rely on that.
     */
    private final SparseArrayCompat<NativeAdImpl> placedPositions = new SparseArrayCompat<>();
    /**
     * Placement times come from elapsedRealtime for the trimmer. insertAt, removeAt and destroy
     * keep this map in step with placedPositions.
     */
    private final Map<NativeAdImpl, Long> timedAds = new HashMap<>();

    private int itemCount;
    private int removedAdsCount;
    private boolean paused;

    PlacedAds(StreamAdSource adSource, AdPositions adPositions) {
        this.adSource = adSource;
        this.adPositions = adPositions;
    }

    /**
     * Sets the wrapped adapter's count; ads that no longer follow an item are dropped
     * (getRemovedAdsCount tells how many).
     */
    void setItemCount(int itemCount) {
        this.itemCount = itemCount;
        // Reset on every call, so it counts only this call's removals.
        removedAdsCount = 0;
        // Walks from the last ad down. removeAt shifts only keys above the removed one, so the
        // lower indexes still to be visited stay valid.
        for (int i = placedPositions.size() - 1; i >= 0; i--) {
            final int position = placedPositions.keyAt(i);
            // i ads stand before this one, so position - i items do.
            if (itemCount == 0 || position - i > itemCount) {
                removeAt(position);
                removedAdsCount++;
            }
        }
    }

    int getItemCount() {
        // For example, 10 items and 2 ads give 12.
        return itemCount + placedPositions.size();
    }

    int getRemovedAdsCount() {
        return removedAdsCount;
    }

    NativeAdImpl getAd(int position) {
        // Null for a position that holds no ad.
        return placedPositions.get(position);
    }

    boolean isAd(int position) {
        return placedPositions.indexOfKey(position) >= 0;
    }

    /**
     * The wrapped adapter's position of an adapter position (the ads before it taken out).
     */
    int getOriginalPosition(int position) {
        // With ads at 2 and 5, position 7 maps to 5. An ad's own position maps to the item that
        // follows it: 5 gives 4, which sits at adapter position 6.
        return position - countAdsBefore(position);
    }

    /**
     * The adapter position of a wrapped adapter's position.
     */
    int getAdjustedPosition(int originalPosition) {
        int adjusted = originalPosition;
        for (int i = 0; i < placedPositions.size(); i++) {
            // Keys ascend, so the first key past the running position ends the search. With ads at
            // 2 and 5, item 3 maps to 4, and item 4 maps to 5 and then 6.
            if (placedPositions.keyAt(i) <= adjusted) {
                adjusted++;
            } else {
                break;
            }
        }
        return adjusted;
    }

    private int countAdsBefore(int position) {
        int count = 0;
        // Stops at the first key not below the position, relying on ascending keys.
        for (int i = 0; i < placedPositions.size() && placedPositions.keyAt(i) < position; i++) {
            count++;
        }
        return count;
    }

    /**
     * Drops the oldest ads out of sight when too many are placed, then fills the ad positions of
     * the visible range (and the one after it) from the ad source. Returns the changes to tell
     * the adapter, in order.
     */
    List<AdapterChange> placeAds(VisibleRange visibleRange) {
        final List<AdapterChange> changes = new ArrayList<>();
        // A null range, or a paused state, trims and places nothing.
        if (visibleRange == null || paused) {
            return changes;
        }
        // The trimmer chooses only from what the filter returns for the visible range.
        final Set<NativeAdImpl> trimmed = TimedAdTrimmer.selectAdsToTrim(
                VisibleAdsFilter.excludeVisibleAds(timedAds, placedPositions, visibleRange));
        for (NativeAdImpl ad : trimmed) {
            final int index = placedPositions.indexOfValue(ad);
            // A negative index means the ad is no longer placed, so it is skipped.
            if (index >= 0) {
                final int position = placedPositions.keyAt(index);
                // Each removal shifts later keys down, and each change carries the position at
                // that moment. The adapter must apply the changes in list order.
                removeAt(position);
                changes.add(new AdapterChange.ItemRemovedChange(position));
            }
        }
        // Checks up to one past the visible end, capped at the total count, so an ad may be
        // appended at the end. With 4 items, no ads and range 0..3, positions 0 to 4 are tried.
        int last = Math.min(visibleRange.end + 1, getItemCount());
        for (int position = Math.max(visibleRange.start, 0); position <= last; position++) {
            if (isAd(position) || !adPositions.isAdPosition(position)
                    || itemCount == 0 || getOriginalPosition(position) > itemCount) {
                continue;
            }
            final NativeAdImpl ad = adSource.dequeueAd();
            if (ad == null) {
                // An empty source ends the pass. The remaining positions wait for a later call.
                break;
            }
            insertAt(position, ad);
            changes.add(new AdapterChange.ItemInsertedChange(position));
            // The insert grew the count, so the bound is recomputed. With 4 items and range 0..3,
            // an insert at 2 makes the count 5, and the bound stays at 4.
            last = Math.min(visibleRange.end + 1, getItemCount());
        }
        return changes;
    }

    private void insertAt(int position, NativeAdImpl ad) {
        // Shifts from the highest key down, so a moved ad never lands on a key not yet moved. With
        // ads at 3 and 4, inserting at 3 moves 4 to 5 first, then 3 to 4.
        for (int i = placedPositions.size() - 1; i >= 0 && placedPositions.keyAt(i) >= position; i--) {
            final int key = placedPositions.keyAt(i);
            final NativeAdImpl moved = placedPositions.valueAt(i);
            placedPositions.remove(key);
            placedPositions.put(key + 1, moved);
        }
        placedPositions.put(position, ad);
        // Records the placement time the trimmer later judges by.
        timedAds.put(ad, SystemClock.elapsedRealtime());
    }

    private void removeAt(int position) {
        final NativeAdImpl ad = placedPositions.get(position);
        placedPositions.remove(position);
        // Shifted keys are collected apart, then put back. Putting key - 1 straight into the same
        // array would overwrite an ad not yet moved, for example 6 becoming 5 while 5 is still
        // there.
        final SparseArrayCompat<NativeAdImpl> after = new SparseArrayCompat<>();
        for (int i = placedPositions.size() - 1; i >= 0; i--) {
            final int key = placedPositions.keyAt(i);
            if (key > position) {
                after.put(key - 1, placedPositions.valueAt(i));
                // Removing by index while walking downward leaves the lower indexes valid.
                placedPositions.removeAt(i);
            }
        }
        for (int i = 0; i < after.size(); i++) {
            placedPositions.put(after.keyAt(i), after.valueAt(i));
        }
        if (ad != null) {
            timedAds.remove(ad);
            // A removed ad is destroyed and no longer tracked, so callers must not reuse it.
            ad.destroy();
        }
    }

    void pause() {
        paused = true;
        for (int i = 0; i < placedPositions.size(); i++) {
            // The ads stay placed and are only notified. placeAds does nothing until resume.
            placedPositions.valueAt(i).onActivityPaused();
        }
    }

    void resume() {
        paused = false;
        for (int i = 0; i < placedPositions.size(); i++) {
            placedPositions.valueAt(i).onActivityResumed();
        }
    }

    void destroy() {
        for (int i = 0; i < placedPositions.size(); i++) {
            // itemCount is kept, so getItemCount afterwards equals the item count alone.
            placedPositions.valueAt(i).destroy();
        }
        placedPositions.clear();
        timedAds.clear();
    }

    void dump(Printer pw, String prefix) {
        // Prints a header line, then each ad's position, with the ad's own dump indented below it.
        pw.println(prefix + "PlacedAds (itemCount:" + itemCount + ", ads:" + placedPositions.size() + ") {"
                + Integer.toHexString(System.identityHashCode(this)) + "}");
        for (int i = 0; i < placedPositions.size(); i++) {
            pw.println(prefix + "  " + placedPositions.keyAt(i));
            placedPositions.valueAt(i).dump(pw, prefix + "    ");
        }
    }
}
