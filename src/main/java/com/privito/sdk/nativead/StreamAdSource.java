/*
 * Keeps a pool of preloaded native ads for each ad unit. getInstance returns one shared source per
 * ad unit id, and loadAd registers callers. A runnable posted to the handler starts NativeAdImpl
 * loads until the pool is full, or until only viewed or expired entries are left to replace. Each
 * load reports back through the NativeAdCallback methods. These move ready ads from the loading
 * queue into the entry list, evict a viewed or expired entry, and notify availability listeners
 * once the minimum count is reached. dequeueAd hands entries out in rotation, and the
 * PhasedLoadable callbacks limit how many unviewed entries may carry video.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.util.Printer;

import com.privito.sdk.banner.Capacity;
import com.privito.sdk.listeners.NativeAdCallback;
import com.privito.sdk.mediation.PhasedLoadable;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.mediation.StandaloneVisibilityChecker;
import com.privito.sdk.utils.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@Keep
public class StreamAdSource implements NativeAdCallback, PhasedLoadable.Listener {

    /**
     * Process-wide registry keyed by ad unit id; only the static synchronized methods touch it.
     */
    private static final HashMap<String, StreamAdSource> INSTANCES = new HashMap<>();
    private static final EntryComparator COMPARATOR = new EntryComparator();

    /**
     * Forwards every ad event to the callbacks passed to loadAd, each held weakly.
     */
    private final CallbackDispatcher adCallbacks = new CallbackDispatcher();
    private final LinkedList<WeakReference<AdsAvailableListener>> listenerRefs = new LinkedList<>();
    private final Handler handler;
    private final String adUnitId;
    /**
     * Ads ready to show; dequeueAd hands out the front entry next.
     */
    List<Entry> entries;
    AdSettings settings;
    /**
     * Held weakly so the shared source does not keep a caller's context alive. Once it is cleared,
     * performLoadAd starts no new loads.
     */
    WeakReference<Context> weekContext;
    /**
     * Ads that have started loading but not yet reported back. performLoadAd starts a new batch
     * only when this is empty.
     */
    private final Deque<NativeAdImpl> loadingNativeAds;
    private final Runnable loadAdRunnable;
    /**
     * Upper bound on loads per batch, recomputed from maxCount whenever the context or the
     * settings change.
     */
    private int threadCount;

    private boolean dynamicTemplate;

    public synchronized static StreamAdSource getInstance(Context context, String adUnitId) {
        StreamAdSource streamAd = INSTANCES.get(adUnitId);
        if (streamAd == null) {
            streamAd = new StreamAdSource(adUnitId);
            INSTANCES.put(adUnitId, streamAd);
        }
        // Every lookup replaces the context and recomputes the thread count, so new loads use the
        // most recent caller's context.
        streamAd.setContext(context);
        return streamAd;
    }

    @Keep
    synchronized static StreamAdSource removeInstance(String adUnitId) {
        // Removes only the registry mapping; the instance's ads are not destroyed here.
        return INSTANCES.remove(adUnitId);
    }

    private StreamAdSource(String adUnitId) {
        // Uses default settings (TTL 30 minutes; min 1, max 3, max video 2). The Handler binds to
        // the calling thread's Looper.
        this(adUnitId, new AdSettings.AdSettingsBuilder().build(), new ArrayDeque<NativeAdImpl>(), new Handler());
    }

    StreamAdSource(String adUnitId, AdSettings settings, Deque<NativeAdImpl> loadingNativeAds, Handler handler) {
        this.handler = handler;
        this.adUnitId = adUnitId;
        // maxCount only sets the initial capacity of the list; it does not bound the list's size.
        entries = new ArrayList<>(settings.capacity.maxCount);
        this.settings = settings;
        this.loadingNativeAds = loadingNativeAds;

        loadAdRunnable = new Runnable() {
            @Override
            public void run() {
                performLoadAd();
            }
        };
    }

    @Override
    public synchronized void onAdLoaded(NativeAd ad) {
        // Results for ads that are not in the loading queue are ignored.
        NativeAdImpl nativeAd = findLoadingAd((NativeAdImpl) ad);
        if (nativeAd != null) {
            if (nativeAd.isReady()) {
                if (!entries.isEmpty()) {
                    // Collections.max picks the entry the comparator ranks highest: viewed first,
                    // then expired, then most often dequeued. That entry is removed only if it is
                    // viewed or expired, so unviewed live entries are never evicted here.
                    Entry removing = Collections.max(entries, COMPARATOR);
                    if (removing.impressionRecorded || removing.isExpired()) {
                        removing.ad.destroyRequested = false;
                        entries.remove(removing);
                    }
                }
                nativeAd.destroyRequested = true;
                entries.add(new Entry(nativeAd, settings.ttlMillis));
            } else {
                // An ad that loaded but is not ready is destroyed instead of pooled. It still
                // leaves the loading queue below.
                nativeAd.destroy();
            }
            loadingNativeAds.remove(nativeAd);
            // Posts another pass; that pass starts loads only if the loading queue is empty by
            // then.
            tryLoadAd();
            // With minCount 1, listeners are notified after the first ad is pooled and again after
            // each later load while the pool stays non-empty.
            if (entries.size() >= settings.capacity.minCount) {
                notifyAdsAvailable();
            }
            adCallbacks.onAdLoaded(ad);
        }
    }

    @Override
    public synchronized void onAdFailed(NativeAd ad, ResponseStatus errorCode) {
        NativeAdImpl nativeAd = findLoadingAd((NativeAdImpl) ad);
        if (nativeAd != null) {
            // The failed ad is torn down and dropped. No new load is posted here, so refilling
            // waits for the next loadAd, dequeueAd, open or successful load.
            nativeAd.onActivityDestroyed();
            loadingNativeAds.remove(nativeAd);
            adCallbacks.onAdFailed(ad, errorCode);
        }
    }

    @Override
    public synchronized void onAdOpened(NativeAd ad) {
        NativeAdImpl nativeAd = (NativeAdImpl) ad;
        for (Entry entry : entries) {
            if (nativeAd.requestId.equals(entry.ad.requestId)) {
                // A viewed entry counts as replaceable in performLoadAd and becomes the preferred
                // eviction target in onAdLoaded.
                entry.impressionRecorded = true;
                tryLoadAd();
                break;
            }
        }
        adCallbacks.onAdOpened(ad);
    }

    @Override
    public synchronized void onAdClicked(NativeAd ad) {
        NativeAdImpl nativeAd = (NativeAdImpl) ad;
        for (Entry entry : entries) {
            // A click on an entry with no recorded impression also counts as an open. The entry is
            // marked viewed, and onAdOpened callbacks fire before onAdClicked.
            if (nativeAd.requestId.equals(entry.ad.requestId)
                && !entry.impressionRecorded) {
                onAdOpened(ad);
                break;
            }
        }
        adCallbacks.onAdClicked(ad);
    }

    @Override
    public synchronized void onAdClosed(NativeAd ad) {
        adCallbacks.onAdClosed(ad);
    }

    @Override
    public synchronized void onAdCompleted(NativeAd ad) {
        adCallbacks.onAdCompleted(ad);
    }

    synchronized void setContext(Context context) {
        weekContext = new WeakReference<>(context);
        threadCount = DeviceUtils.getLoadingThreadCount(context, settings.capacity.maxCount);
    }

    /**
     * Drops the context so no further loads start, and tears down every pooled ad; the entries
     * stay in the list.
     */
    void clear() {
        if (weekContext != null) {
            weekContext.clear();
        }
        for (Entry entry : entries) {
            entry.ad.onActivityDestroyed();
        }
    }

    public synchronized void loadAd(NativeAdCallback callback, AdsAvailableListener listener) {
        // Each call appends another weak listener and callback without checking for duplicates, so
        // an object passed twice is notified twice.
        listenerRefs.add(new WeakReference<>(listener));
        adCallbacks.addListener(callback);
        tryLoadAd();
    }

    /**
     * Null arguments fall back to the defaults. Existing entries keep the expiry computed from the
     * old TTL.
     */
    public synchronized void setSettings(Long ttlMillis, Capacity capacity) {
        settings = new AdSettings.AdSettingsBuilder()
            .setTtlMillis(ttlMillis)
            .setCapacity(capacity)
            .build();
        Context context = weekContext == null ? null : weekContext.get();
        if (context != null) {
            // The thread count is recomputed only while the stored context is still alive.
            threadCount = DeviceUtils.getLoadingThreadCount(context, settings.capacity.maxCount);
        }
    }

    public synchronized NativeAdImpl dequeueAd() {
        NativeAdImpl nativeAd = null;
        // The refill is only posted here, so it runs after this call returns.
        tryLoadAd();
        if (!entries.isEmpty()) {
            // Rotation: the front entry goes to the back with hitCount incremented. An expired
            // front entry is dropped instead and null is returned, even if later entries are still
            // valid.
            Entry entity = entries.remove(0);
            if (entity != null && !entity.isExpired()) {
                entity.hitCount++;
                entries.add(entity);
                nativeAd = entity.ad;
            }
        }
        return nativeAd;
    }

    private void tryLoadAd() {
        // Each call queues another run of the same runnable. Runs that find loads still pending
        // return without doing anything.
        handler.post(loadAdRunnable);
    }

    private synchronized void performLoadAd() {
        Context context = weekContext == null ? null : weekContext.get();
        // Loads are started in batches: no new batch starts until every ad from the previous batch
        // has reported back.
        if (context != null && loadingNativeAds.isEmpty()) {
            // With maxCount 3 and 1 entry this gives 2. With 3 entries, one viewed and one
            // expired, it also gives 2.
            int loadingSize = settings.capacity.maxCount - entries.size();
            if (loadingSize <= 0) {
                int expiredCount = 0;
                for (Entry entry : entries) {
                    if (entry.impressionRecorded || entry.isExpired()) {
                        expiredCount++;
                    }
                }
                loadingSize = expiredCount;
            }
            // The loading queue is empty at this point, so this is min(loadingSize, threadCount).
            // With threadCount 1, the example above starts one load.
            loadingSize = Math.min(loadingSize, threadCount - loadingNativeAds.size());
            if (loadingSize > 0) {
                for (int i = 0; i < loadingSize; i++) {
                    // New ads use the application context, so they do not hold the caller's
                    // activity.
                    NativeAdImpl ad = new NativeAdImpl(context.getApplicationContext(),
                        adUnitId, null, new StandaloneVisibilityChecker(), this, dynamicTemplate);
                    ad.setCallback(StreamAdSource.this);
                    // Loading starts only if the deque accepted the ad.
                    if (loadingNativeAds.add(ad)) {
                        ad.startLoading();
                    }
                }
            }
        }
    }

    public synchronized void setDynamicTemplate(boolean dynamicTemplate) {
        // Affects only ads created by later loads.
        this.dynamicTemplate = dynamicTemplate;
    }

    /**
     * Checks pooled entries only; ads that are still loading are not found.
     */
    public synchronized boolean hasAd(NativeAdImpl nativeAd) {
        boolean found = false;
        for (Entry entry : entries)
            if (nativeAd.requestId.equals(entry.ad.requestId)) {
                found = true;
                break;
            }
        return found;
    }

    /**
     * Linear search by requestId. Its callers already hold the instance lock.
     */
    private NativeAdImpl findLoadingAd(NativeAdImpl nativeAd) {
        NativeAdImpl foundAd = null;
        Iterator<NativeAdImpl> iterator = loadingNativeAds.iterator();
        while (iterator.hasNext()) {
            NativeAdImpl loadingAd = iterator.next();
            if (nativeAd.requestId.equals(loadingAd.requestId)) {
                foundAd = loadingAd;
                break;
            }
        }
        return foundAd;
    }

    private synchronized void notifyAdsAvailable() {
        for (WeakReference<AdsAvailableListener> listenerRef : listenerRefs) {
            AdsAvailableListener listener = listenerRef.get();
            if (listener != null) {
                listener.onAdsAvailable();
            }
        }
    }

    public void dump(Printer pw, String prefix) {
        // Prints the loading queue and then the pooled entries, indenting each ad's dump by four
        // extra spaces.
        pw.println(prefix + "StreamAdSource (adUnitId:" + adUnitId + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        pw.println(prefix + "  loadingNativeAds:");
        for (NativeAdImpl loadingNativeAd : loadingNativeAds) {
            loadingNativeAd.dump(pw, prefix + "    ");
        }
        pw.println(prefix + "  entries:");
        for (Entry entry : entries) {
            entry.ad.dump(pw, prefix + "    ");
        }
    }

    @Override
    public synchronized void onResourcesLoaded(PhasedLoadable adapter) {
        // Without video permission, loading completes at once. Otherwise video is checked only
        // while fewer than maxVideoCount other unviewed entries have video available. With
        // maxVideoCount 2 and two such entries, video is turned off.
        if (!adapter.isVideoAllowed()) {
            adapter.completeLoading();
        } else if (getAvailableVideosCount(adapter) < settings.capacity.maxVideoCount) {
            adapter.checkVideoAvailable(this);
        } else{
            adapter.setVideoAvailable(false);
            adapter.completeLoading();
        }
    }

    @Override
    public synchronized void onVideoChecked(boolean available, PhasedLoadable adapter) {
        // The count is taken again because entries may have changed between the check request and
        // this callback.
        available = available && getAvailableVideosCount(adapter) < settings.capacity.maxVideoCount;
        adapter.setVideoAvailable(available);
        adapter.completeLoading();
    }

    private synchronized int getAvailableVideosCount(PhasedLoadable phasedLoadable) {
        int count = 0;
        for (Entry entry : entries) {
            // Entries whose displayedAdapter is not a PhasedLoadable never count. The adapter
            // under check is skipped so it does not count itself.
            if (!entry.impressionRecorded && entry.ad.displayedAdapter instanceof PhasedLoadable) {
                //do not count viewed entries, consider them already run out
                PhasedLoadable adapter = (PhasedLoadable) entry.ad.displayedAdapter;
                if (adapter != phasedLoadable && adapter.isVideoAvailable()) {
                    count++;
                }
            }
        }
        return count;
    }

    public interface AdsAvailableListener {

        void onAdsAvailable();

    }

    /**
     * Values are final; setSettings replaces the whole object.
     */
    static final class AdSettings {

        final Capacity capacity;
        final long ttlMillis;

        private AdSettings(Capacity capacity, long ttlMillis) {
            this.capacity = capacity;
            this.ttlMillis = ttlMillis;
        }

        static final class Capacity {

            final int minCount;
            final int maxCount;
            final int maxVideoCount;

            private Capacity(int minCount, int maxCount, int maxVideoCount) {
                this.minCount = minCount;
                this.maxCount = maxCount;
                this.maxVideoCount = maxVideoCount;
            }

            static class CapacityBuilder {

                private Integer minCount;
                private Integer maxCount;
                private Integer maxVideoCount;

                CapacityBuilder() {
                }

                CapacityBuilder(com.privito.sdk.banner.Capacity capacity) {
                    this.minCount = capacity.min;
                    this.maxCount = capacity.max;
                    this.maxVideoCount = capacity.maxVideo;
                }

                /**
                 * Only missing values get defaults. The builder's own fields are filled in, so a
                 * second build gives the same result.
                 */
                public Capacity build() {
                    if (minCount == null) {
                        minCount = 1;
                    }
                    if (maxCount == null) {
                        maxCount = 3;
                    }
                    if (maxVideoCount == null) {
                        maxVideoCount = 2;
                    }
                    return new Capacity(minCount, maxCount, maxVideoCount);
                }

            }
        }

        static class AdSettingsBuilder {

            private Capacity.CapacityBuilder capacityBuilder;
            private Long ttlMillis;

            AdSettingsBuilder setCapacity(com.privito.sdk.banner.Capacity capacity) {
                capacityBuilder = capacity == null ? null : new Capacity.CapacityBuilder(capacity);
                return this;
            }

            AdSettingsBuilder setTtlMillis(Long ttlMillis) {
                this.ttlMillis = ttlMillis;
                return this;
            }

            public AdSettings build() {
                if (capacityBuilder == null) {
                    capacityBuilder = new Capacity.CapacityBuilder();
                }
                if (ttlMillis == null) {
                    // 30 minutes, that is 1,800,000 ms.
                    ttlMillis = 30 * 60 * 1000L;
                }
                return new AdSettings(capacityBuilder.build(), ttlMillis);
            }
        }

    }

    /**
     * Ranks entries so that the greatest one is the best eviction candidate: viewed before
     * unviewed, then expired before live, then a higher hitCount.
     */
    static class EntryComparator implements Comparator<Entry> {

        @Override
        public int compare(Entry lhsEntry, Entry rhsEntity) {
            int r;
            if (lhsEntry.impressionRecorded && !rhsEntity.impressionRecorded) {
                r = 1;
            } else if (!lhsEntry.impressionRecorded && rhsEntity.impressionRecorded) {
                r = -1;
            } else if (lhsEntry.isExpired() && !rhsEntity.isExpired()) {
                r = 1;
            } else if (!lhsEntry.isExpired() && rhsEntity.isExpired()) {
                r = -1;
            } else {
                // For two live unviewed entries with hitCounts 2 and 5, the entry with 5 ranks
                // higher.
                if (lhsEntry.hitCount < rhsEntity.hitCount) {
                    r = -1;
                } else if (lhsEntry.hitCount > rhsEntity.hitCount) {
                    r = 1;
                } else {
                    r = 0;
                }
            }
            return r;
        }

    }

    static class Entry {

        final NativeAdImpl ad;
        boolean impressionRecorded;
        int hitCount;
        /**
         * Based on uptimeMillis, which does not advance during deep sleep, so the TTL counts only
         * time the device is awake.
         */
        long expiresAt;

        Entry(NativeAdImpl ad, long ttlMillis) {
            this(ad, false, 0, ttlMillis);
        }

        Entry(NativeAdImpl ad, boolean impressionRecorded, int hitCount, long ttlMillis) {
            this.ad = ad;
            this.impressionRecorded = impressionRecorded;
            this.hitCount = hitCount;
            this.expiresAt = SystemClock.uptimeMillis() + ttlMillis;
        }

        boolean isExpired() {
            // An entry counts as expired from the exact millisecond it reaches expiresAt.
            return expiresAt <= SystemClock.uptimeMillis();
        }

    }

    /**
     * Sends each event to the weakly held callbacks. Collected callbacks are skipped but stay in
     * the list.
     */
    static class CallbackDispatcher implements NativeAdCallback {

        private final LinkedList<WeakReference<NativeAdCallback>> listeners = new LinkedList<>();

        private CallbackDispatcher() {

        }

        private synchronized void addListener(NativeAdCallback callback) {
            listeners.add(new WeakReference<>(callback));
        }

        @Override
        public synchronized void onAdLoaded(NativeAd ad) {
            for (WeakReference<NativeAdCallback> listenerRef : listeners) {
                NativeAdCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onAdLoaded(ad);
                }
            }
        }

        @Override
        public synchronized void onAdFailed(NativeAd ad, ResponseStatus errorCode) {
            for (WeakReference<NativeAdCallback> listenerRef : listeners) {
                NativeAdCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onAdFailed(ad, errorCode);
                }
            }
        }

        @Override
        public synchronized void onAdOpened(NativeAd ad) {
            for (WeakReference<NativeAdCallback> listenerRef : listeners) {
                NativeAdCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onAdOpened(ad);
                }
            }
        }

        @Override
        public synchronized void onAdClicked(NativeAd ad) {
            for (WeakReference<NativeAdCallback> listenerRef : listeners) {
                NativeAdCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onAdClicked(ad);
                }
            }
        }

        @Override
        public synchronized void onAdClosed(NativeAd ad) {
            for (WeakReference<NativeAdCallback> listenerRef : listeners) {
                NativeAdCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onAdClosed(ad);
                }
            }
        }

        @Override
        public synchronized void onAdCompleted(NativeAd ad) {
            for (WeakReference<NativeAdCallback> listenerRef : listeners) {
                NativeAdCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onAdCompleted(ad);
                }
            }
        }
    }

}
