/*
 * Places native ads into a stream of data items and keeps their number bounded. setCount,
 * setPositionTranslator and setVisibleRange, as well as the source's ads-available callback, call
 * scheduleUpdate, which posts one update pass to the handler. Each pass fills empty target
 * positions inside the visible range with ads dequeued from StreamAdSource. It then removes ads
 * past the item count and the oldest ads outside the visible range above a heap-based cap, and
 * notifies the PlacementListener when anything changed. The query methods, and pause, resume and
 * reset, act on the current StreamAdPositions snapshot.
 */
package com.privito.sdk.nativead;

import android.os.Handler;
import android.support.v4.util.SparseArrayCompat;
import android.util.Printer;

import com.privito.sdk.banner.CapacityConfig;
import com.privito.sdk.listeners.NativeAdCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

class StreamAdPlacement implements StreamAdSource.AdsAvailableListener {

    /**
     * Computed once from the heap limit; findAdsToRemove trims ads outside the visible range so
     * that the placed total stays near this cap.
     */
    private static final int maxAdCount = computeMaxAds(Runtime.getRuntime().maxMemory());
    public final String id;

    private final NativeAdCallback callback;
    private final StreamAdSource adSource;
    private final Handler handler;
    private final Runnable updateRunnable;
    private final DataSourceCallback dataSourceCallback;
    StreamAdPositions adPositions;
    final VisibleRange visibleRange;
    private PlacementListener placementListener;

    private boolean updateScheduled;
    private boolean updatePending;

    StreamAdPlacement(StreamAdSource adSource, NativeAdCallback callback, boolean dynamicTemplate) {
        this.callback = callback;
        this.id = UUID.randomUUID().toString();
        adSource.setDynamicTemplate(dynamicTemplate);
        this.adSource = adSource;
        // new Handler() binds to the calling thread's Looper, so the placement must be created on
        // a thread that has one, and every update pass runs there.
        handler = new Handler();
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                performUpdate();
            }
        };
        dataSourceCallback = new DataSourceCallback() {
        };
        // Starts with count 0 and no translator, so no target positions exist until setCount and
        // setPositionTranslator have been called.
        adPositions = new StreamAdPositions.Builder().build();
        visibleRange = new VisibleRange();
    }

    /**
     * Allows one ad per 6 MiB (192 * 32 * 1024 bytes) of heap, clamped to 5..50: 256 MiB gives 42,
     * 512 MiB gives 85 and then 50, and 16 MiB gives 2 and then 5.
     */
    static int computeMaxAds(long maxMemory) {
        final int maxAds = Math.round( maxMemory / (192 * 32 * 1024) );

        return maxAds < 5 ? 5 : maxAds > 50 ? 50 : maxAds;
    }

    /**
     * Keeps the input order and drops each entry whose ad is in the skipped collection.
     */
    static List<StreamAdPositions.TimedNativeAd> filterSkippedAds(Collection<StreamAdPositions.TimedNativeAd> timedNativeAds, Collection<NativeAdImpl> skippedNativeAds) {
        List<StreamAdPositions.TimedNativeAd> filteredTimedNativeAds = new LinkedList<>();

        for (StreamAdPositions.TimedNativeAd timedNativeAd : timedNativeAds) {
            if (!skippedNativeAds.contains(timedNativeAd.nativeAd)) {
                filteredTimedNativeAds.add(timedNativeAd);
            }
        }

        return filteredTimedNativeAds;
    }

    /**
     * Sorts a copy with the comparator and takes entries from its front until trimEdge remain, so
     * with the timestamp comparator the oldest go first. For example, 7 ads with trimEdge 4 remove
     * the 3 oldest, and trimEdge 0 removes all of them.
     */
    static Collection<NativeAdImpl> selectAdsToRemove(List<StreamAdPositions.TimedNativeAd> timedNativeAds, Comparator<StreamAdPositions.TimedNativeAd> comparator, int trimEdge) {
        Set<NativeAdImpl> filteredNativeAds = new LinkedHashSet<>();
        // TrimEdge == MaxAdCount - CountVisibleAds
        // A negative trimEdge means there are more visible ads than allowed; nothing is removed then.
        if (trimEdge >= 0 && timedNativeAds.size() > trimEdge) {
            List<StreamAdPositions.TimedNativeAd> sortedTimedNativeAds = new LinkedList<>(timedNativeAds);
            Collections.sort(sortedTimedNativeAds, comparator);

            do {
                filteredNativeAds.add(sortedTimedNativeAds.remove(0).nativeAd);
            } while (sortedTimedNativeAds.size() > trimEdge);
        }

        return filteredNativeAds;
    }

    void setListener(PlacementListener listener) {
        this.placementListener = listener;
    }

    void setCount(int count) {
        adPositions = adPositions.toBuilder().setCount(count).build();
        scheduleUpdate();
    }

    void setPositionTranslator(PositionTranslator translator) {
        adPositions = adPositions.toBuilder().setTranslator(translator).build();
        scheduleUpdate();
    }

    void setPoolSettings(CapacityConfig adPoolSettings) {
        if (adPoolSettings != null) {
            adSource.setSettings(adPoolSettings.adUnitTtlMillis, adPoolSettings.capacity2);
        }
    }

    void setVisibleRange(int startPosition, int endPosition) {
        visibleRange.setRange(startPosition, endPosition);
        scheduleUpdate();
    }

    void pause() {
        adPositions.pauseAds();
    }

    /**
     * Rebuilding recomputes the target positions from the current placements; no update pass is
     * scheduled here.
     */
    void resume() {
        adPositions.resumeAds();
        adPositions = adPositions.toBuilder().build();
    }

    /**
     * Clearing updateScheduled turns a pass that still runs into a no-op, and removeCallbacks
     * drops the queued one. Count and translator are kept, but the placed ads and target positions
     * are cleared in the current snapshot.
     */
    void reset() {
        updateScheduled = false;
        updatePending = false;
        handler.removeCallbacks(updateRunnable);
        adSource.clear();
        adPositions.destroyAds(dataSourceCallback);
    }

    void loadAds() {
        adSource.loadAd(callback, this);
    }

    int getCount() {
        return adPositions.getAdCount();
    }

    int getDataPosition(int position) {
        return adPositions.toDataPosition(position);
    }

    boolean isAdAt(int position) {
        return adPositions.isPlacedAt(position);
    }

    NativeAdImpl getAdAt(int position) {
        return adPositions.getAdAt(position);
    }

    /**
     * Coalesces requests: while a pass is queued, further calls only set updatePending, so a burst
     * of changes before the handler runs yields one pass plus a single follow-up.
     */
    private void scheduleUpdate() {
        if (updateScheduled) {
            updatePending = true;
        } else {
            updateScheduled = true;
            handler.post(updateRunnable);
        }
    }

    /**
     * Checking updateScheduled lets reset cancel a pass. updateScheduled is cleared before
     * rescheduling so that scheduleUpdate posts again instead of only setting updatePending.
     */
    private void performUpdate() {
        if (updateScheduled) {
            applyPendingChanges();

            updateScheduled = false;
            if (updatePending) {
                updatePending = false;
                scheduleUpdate();
            }
        }
    }

    /**
     * Works on a fresh snapshot, which is assigned to adPositions and reported to the listener
     * only if an ad was placed or removed.
     */
    private void applyPendingChanges() {
        boolean changed = false;

        int position = visibleRange.start;
        int lastPosition = visibleRange.end - 1;

        StreamAdPositions newAdPositions = adPositions.toBuilder().build();

        while (position <= lastPosition && position != -1) {
            if (newAdPositions.isTargetPosition(position)) {
                NativeAdImpl nativeAd = adSource.dequeueAd();
                if (nativeAd == null) {
                    // When the source runs out, placement stops; the ads already placed in this
                    // pass are still committed and removals still run.
                    break;
                }

                newAdPositions = newAdPositions.toBuilder().placeAd(position, nativeAd).build();
                changed = true;
                //visible range stays the same as we added a data item AND place an ad
                if (lastPosition < adPositions.getAdCount() - 2) {
                    // The bound uses the total item count from before this pass. With visible
                    // range [0, 10), lastPosition starts at 9 and grows to 10 after one placement
                    // only if that total was at least 12.
                    ++lastPosition;
                }
            }
            position = newAdPositions.nextTargetPosition(position);
        }
        // Removal is judged on the snapshot after placement, so ads placed in this pass count
        // toward the cap.
        Collection<NativeAdImpl> removedTimedNativeAds = findAdsToRemove(newAdPositions.getPlacedAds());
        if (!removedTimedNativeAds.isEmpty()) {
            StreamAdPositions.Builder builder = newAdPositions.toBuilder();

            for (NativeAdImpl nativeAd : removedTimedNativeAds) {
                builder.removeAd(nativeAd, !adSource.hasAd(nativeAd));
            }

            newAdPositions = builder.build();
            changed = true;
        }

        if (changed) {
            adPositions = newAdPositions;
            if (placementListener != null) {
                placementListener.onPlacementChanged();
            }
        }

    }

    @Override
    public void onAdsAvailable() {
        scheduleUpdate();
    }

    /**
     * Ads at positions past the last index of the current total are always removed, even when
     * visible. The other ads outside the visible range are trimmed oldest first, until at most
     * maxAdCount minus the visible count remain. For example, a cap of 5 with 2 visible and 6
     * invisible ads removes the 3 oldest invisible ads.
     */
    Collection<NativeAdImpl> findAdsToRemove(SparseArrayCompat<StreamAdPositions.TimedNativeAd> placedPositions) {
        Set<NativeAdImpl> skippedNativeAds = new LinkedHashSet<>();
        Set<StreamAdPositions.TimedNativeAd> timedNativeAds = new LinkedHashSet<>(placedPositions.size());
        Set<NativeAdImpl> mandatoryRemoveAds = new LinkedHashSet<>();

        for (int i = placedPositions.size() - 1; i >= 0; i--) {
            int position = placedPositions.keyAt(i);
            StreamAdPositions.TimedNativeAd timedNativeAd = placedPositions.valueAt(i);

            if (position > adPositions.getAdCount() - 1) {
                mandatoryRemoveAds.add(timedNativeAd.nativeAd);
            }

            // ads inside the visible range are kept
            if (visibleRange.start <= position && position < visibleRange.end) {
                skippedNativeAds.add(timedNativeAd.nativeAd);
            }

            timedNativeAds.add(timedNativeAd);
        }

        List<StreamAdPositions.TimedNativeAd> invisibleTimedNativeAds = filterSkippedAds(timedNativeAds, skippedNativeAds);

        Collection<NativeAdImpl> timedNativeAdsToRemove = selectAdsToRemove(invisibleTimedNativeAds, new TimestampComparator(), maxAdCount - skippedNativeAds.size());
        timedNativeAdsToRemove.addAll(mandatoryRemoveAds);

        return timedNativeAdsToRemove;
    }

    void dump(Printer pw, String prefix) {
        pw.println(prefix + "StreamAdPlacement (" + id + ") {"
                + Integer.toHexString(System.identityHashCode(this)) + "}");
        visibleRange.dump(pw, prefix + "  ");
        adSource.dump(pw, prefix + "  ");
        adPositions.dump(pw, prefix + "  ");
    }

    /**
     * Orders by ascending timestamp, so the ad placed earliest sorts first.
     */
    static class TimestampComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareByTimestamp((StreamAdPositions.TimedNativeAd) o1, (StreamAdPositions.TimedNativeAd) o2);
        }

        public int compareByTimestamp(StreamAdPositions.TimedNativeAd lhsTimedNativeAd, StreamAdPositions.TimedNativeAd rhsTimedNativeAd) {
            return lhsTimedNativeAd.timestamp < rhsTimedNativeAd.timestamp ? -1 : (lhsTimedNativeAd.timestamp > rhsTimedNativeAd.timestamp
                    ? 1 : 0);
        }
    }

    interface PlacementListener {
        void onPlacementChanged();
    }

    interface DataSourceCallback {
    }

    static class VisibleRange {
        // Upper bound on the size of the visible range.
        private static final int MAX_BOUNDS = 100;

        private int start;
        private int end;

        /**
         * Clamps start to at least 0 and end to at most start + 100, so setRange(-5, 300) gives
         * [0, 100). An end below start is kept as given and makes the range empty.
         */
        void setRange(int start, int end) {
            this.start = Math.max(start, 0);
            this.end = Math.min(end, this.start + MAX_BOUNDS);
        }

        void dump(Printer pw, String prefix) {
            pw.println(prefix + "VisibleRange"
                    + " (start:" + start + ", end:" + end + ")");
        }
    }
}
