/*
 * Wraps a host RecyclerView adapter and shows its items with native ads placed between them,
 * asking PlacedAds whether each combined position is an ad and mapping host positions back with
 * getOriginalPosition. loadAd runs a settings loadable on a Loader; on completion any in-feed pool
 * settings go into the ad source, which then loads ads and reports to the UpdateDispatcher. That
 * one dispatcher observes the host adapter and rewrites its change events into combined positions,
 * and it also hears visible-range changes from the scroll tracker and ad availability from the
 * source. Those last two post placement to the main thread and apply the resulting AdapterChange
 * list to this adapter. The host must forward the activity pause, resume and destroy calls so
 * placed ads follow the lifecycle.
 */
package com.privito.sdk.nativead.recyclerview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.banner.CapacityConfig;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.listeners.StreamNativeAdCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.nativead.DynamicNativeAdView;
import com.privito.sdk.nativead.NativeAd;
import com.privito.sdk.nativead.NativeAdImpl;
import com.privito.sdk.nativead.NativeAdView;
import com.privito.sdk.nativead.StreamAdSource;
import com.privito.sdk.network.AdSettingsLoader;
import com.privito.sdk.network.DoNotDisturbException;
import com.privito.sdk.network.HandshakeRequest;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.Loader.Loadable;
import com.privito.sdk.network.http.HttpClient;

import java.io.IOException;
import java.util.List;

/**
 * An adapter that wraps another adapter and inserts native ad items into its list.
 */
@Keep
public class StreamAdRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Loader.Callback {

    /**
     * An ad's view type is this base plus its uniqueId, so uniqueId 3 gives -96;
     * onCreateViewHolder recognizes only -99 through -91, which matches uniqueIds 0 to 8.
     */
    private static final int BASE_AD_TYPE = -99;

    /**
     * Placement is posted through this main-looper handler, so adapter notifications are sent on
     * the main thread whichever thread raised the visible-range or ads-available event.
     */
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    private final RecyclerView.Adapter wrappedAdapter;
    private final StreamAdSource adSource;
    private final Loadable loadable;
    private final PlacedAds placedAds;
    private final UpdateDispatcher updateDispatcher;
    private final ViewPositionTracker viewPositionTracker;
    private final NativeAdView.Builder adViewBuilder;
    private final NativeAdView.Attributes adViewAttributes;
    private final StreamNativeAdCallback adEventCallback;
    /**
     * Created lazily by getLoader, released and cleared in onActivityDestroyed, so a later loadAd
     * would build a new one.
     */
    private Loader loader;

    /**
     * Builds the default collaborators for the unit id: position rules from the unit's native
     * storage, the stream source for the context, and a settings loader that sends a handshake
     * request through a new HTTP client.
     */
    public StreamAdRecyclerAdapter(Context context,
                                   RecyclerView.Adapter wrappedAdapter,
                                   String adUnitId,
                                   NativeAdView.Builder adViewBuilder,
                                   NativeAdView.Attributes adViewAttributes,
                                   StreamNativeAdCallback eventCallback) {
        this(wrappedAdapter,
             new AdPositions(AdUnitStorage.getInstance(adUnitId, AdType.NATIVE)),
             StreamAdSource.getInstance(context, adUnitId),
             new AdSettingsLoader(context,
                                  AdUnitStorage.getInstance(adUnitId, AdType.NATIVE),
                                  new HandshakeRequest(adUnitId,
                                                       false,
                                                       AdType.NATIVE,
                                                       AdUnitStorage.getInstance(adUnitId, AdType.NATIVE),
                                                       new HttpClient())),
             adViewBuilder,
             adViewAttributes,
             eventCallback);
    }

    /**
     * Takes every collaborator directly, so positions, source and loadable can be supplied from
     * outside.
     */
    StreamAdRecyclerAdapter(RecyclerView.Adapter wrappedAdapter,
                            AdPositions targetAdsPositions,
                            StreamAdSource adSource,
                            Loadable loadable,
                            NativeAdView.Builder adViewBuilder,
                            NativeAdView.Attributes adViewAttributes,
                            StreamNativeAdCallback adEventCallback) {
        this.wrappedAdapter = wrappedAdapter;
        // The dynamic template is detected by identity with DynamicNativeAdView.BUILDER; any other
        // builder instance counts as non-dynamic.
        adSource.setDynamicTemplate(adViewBuilder == DynamicNativeAdView.BUILDER);
        this.adSource = adSource;

        this.placedAds = new PlacedAds(adSource, targetAdsPositions);
        this.updateDispatcher = new UpdateDispatcher();
        // The tracker is given the dispatcher to report visible-range changes, so the dispatcher
        // must exist first.
        this.viewPositionTracker = new ViewPositionTracker(updateDispatcher);

        this.adViewAttributes = adViewAttributes;
        this.adViewBuilder = adViewBuilder;
        this.adEventCallback = adEventCallback;
        this.loadable = loadable;

        // From here on, host data changes reach the dispatcher, which translates them into this
        // adapter's positions.
        wrappedAdapter.registerAdapterDataObserver(updateDispatcher);
        // Goes straight to super because the overridden setHasStableIds would also push the flag
        // back to the host and re-register the observer.
        setHasStableIdsInternal(wrappedAdapter.hasStableIds());
        // Seeds the combined count with the host's current size before any change event arrives.
        placedAds.setItemCount(wrappedAdapter.getItemCount());
    }

    /**
     * Walks the view tree recursively, last child first, removing each view's click listener and
     * clickability; null children are skipped.
     */
    private static void clearClickListeners(ViewGroup viewGroup) {
        clearClickListener(viewGroup);

        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                clearClickListeners((ViewGroup) child);
            } else if (child != null) {
                clearClickListener(child);
            }
        }
    }

    private static void clearClickListener(View view) {
        view.setOnClickListener(null);
        view.setClickable(false);
    }

    /**
     * Starts the settings load with this adapter as callback; the outcome arrives in
     * onLoadCompleted or onLoadError.
     */
    public void loadAd() {
        getLoader().startLoading(loadable, this);
    }

    public void onActivityPaused() {
        placedAds.pause();
    }

    public void onActivityResumed() {
        placedAds.resume();
    }

    /**
     * After this the host's data changes are no longer forwarded and the placed ads are destroyed.
     */
    public void onActivityDestroyed() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
        wrappedAdapter.unregisterAdapterDataObserver(updateDispatcher);
        placedAds.destroy();
    }

    /**
     * Logs this adapter's state at debug level through DumpPrinter.
     */
    public void dump() {
        dump(new DumpPrinter(), "  ");
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Scroll events let the tracker compute the visible range, which drives where ads are
        // placed.
        recyclerView.addOnScrollListener(viewPositionTracker);
        wrappedAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(viewPositionTracker);
        wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // The count covers host items plus the ads placed so far.
        return placedAds.getItemCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types BASE_AD_TYPE .. BASE_AD_TYPE + 8 are reserved for ads
        if (viewType >= BASE_AD_TYPE && viewType <= BASE_AD_TYPE + 8) {
            final NativeAdView adView = adViewBuilder.createAdView(parent.getContext(), parent);
            if (adViewAttributes != null) {
                // Attributes are optional; without them the view keeps what the builder produced.
                adView.setAttributes(adViewAttributes);
            }
            // The AdViewHolder type later tells the recycle and attach callbacks to handle this
            // holder here rather than passing it to the host.
            return new AdViewHolder(adView);
        }
        return wrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Ad positions render the ad; other positions go to the host at their mapped host index.
        NativeAd ad = placedAds.getAd(position);
        if (ad != null) {
            // The cast holds because ad positions report an ad view type, for which
            // onCreateViewHolder builds a NativeAdView.
            NativeAdView adView = (NativeAdView) holder.itemView;
            // The view may be recycled from another ad, so old click handling is cleared before
            // rendering.
            clearClickListeners(adView);
            ad.renderAdView(adView);
        } else {
            wrappedAdapter.onBindViewHolder(holder, placedAds.getOriginalPosition(position));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Ads ignore payloads and are fully re-rendered.
        if (placedAds.isAd(position)) {
            onBindViewHolder(holder, position);
        } else {
            wrappedAdapter.onBindViewHolder(holder, placedAds.getOriginalPosition(position), payloads);
        }
    }

    @Override
    public int getItemViewType(int position) {
        NativeAdImpl ad = placedAds.getAd(position);
        // Each ad uniqueId gets its own view type and so its own view pool; host types are asked
        // for at the mapped host position.
        return ad != null ? ad.uniqueId + BASE_AD_TYPE : wrappedAdapter.getItemViewType(placedAds.getOriginalPosition(position));
    }

    /**
     * RecyclerView.Adapter.setHasStableIds throws while observers are registered, so the
     * dispatcher is detached around the host call and attached again after.
     */
    @Override
    public void setHasStableIds(boolean hasStableIds) {
        setHasStableIdsInternal(hasStableIds);
        wrappedAdapter.unregisterAdapterDataObserver(updateDispatcher);
        wrappedAdapter.setHasStableIds(hasStableIds);
        wrappedAdapter.registerAdapterDataObserver(updateDispatcher);
    }

    @Override
    public long getItemId(int position) {
        // Without host stable ids, every item, ad or not, reports -1.
        if (!wrappedAdapter.hasStableIds()) {
            return -1L;
        }

        // An ad's id is the negated identity hash of its object, so it stays tied to that ad as
        // its position changes.
        final NativeAdImpl ad = placedAds.getAd(position);
        return ad != null
                ? -System.identityHashCode(ad)
                : wrappedAdapter.getItemId(placedAds.getOriginalPosition(position));
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        // Ad holders get the default handling; every other holder belongs to the host, as in the
        // attach, detach and recycle callbacks below.
        return holder instanceof AdViewHolder
                ? super.onFailedToRecycleView(holder)
                : wrappedAdapter.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder) {
            super.onViewAttachedToWindow(holder);
        } else {
            wrappedAdapter.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder) {
            super.onViewDetachedFromWindow(holder);
        } else {
            wrappedAdapter.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder) {
            super.onViewRecycled(holder);
        } else {
            wrappedAdapter.onViewRecycled(holder);
        }
    }

    private void setHasStableIdsInternal(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }

    private Loader getLoader() {
        if (loader == null) {
            loader = new Loader("Privito_RecyclerAdAdapter_Loader");
        }
        return loader;
    }

    /**
     * Prints a timestamped header, then the tracker, source and placed ads, each indented two more
     * spaces.
     */
    private void dump(Printer pw, String prefix) {
        pw.println(prefix + this + " @ " + SystemClock.uptimeMillis());
        viewPositionTracker.dump(pw, prefix + "  ");
        adSource.dump(pw, prefix + "  ");
        placedAds.dump(pw, prefix + "  ");
    }

    @Override
    public void onLoadCanceled(Loadable loadable) {
        // Nothing to do
    }

    @Override
    public void onLoadCompleted(Loadable loadable) {
        // Precondition: the loadable must be an AdSettingsLoader, as both public creation paths
        // supply.
        AdSettingsLoader adSettingsLoader = (AdSettingsLoader) loadable;
        CapacityConfig capacityConfig = adSettingsLoader.getInFeedAdPoolSettings();
        // Without in-feed pool settings the source keeps its current ones; loading starts either
        // way, with the dispatcher told when ads become available.
        if (capacityConfig != null) {
            adSource.setSettings(capacityConfig.adUnitTtlMillis, capacityConfig.capacity2);
        }
        adSource.loadAd(adEventCallback, updateDispatcher);
    }

    @Override
    public void onLoadError(Loadable loadable, IOException exception) {
        // A do-not-disturb error is logged by message only, others with the stack trace; the
        // callback, if set, hears of the failure in both cases.
        if (exception instanceof DoNotDisturbException) {
            Logger.error(exception.getMessage());
        } else {
            Logger.error(exception.getMessage(), exception);
        }
        if (adEventCallback != null) {
            adEventCallback.onStreamAdLoadFailed();
        }
    }

    /**
     * Marks holders built for ads so the recycling callbacks can tell them from host holders.
     */
    static class AdViewHolder extends RecyclerView.ViewHolder {
        AdViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Sends each dump line to logcat at debug level under the tag Dump.
     */
    static class DumpPrinter implements Printer {

        private DumpPrinter() {
            // Nothing to do
        }

        @Override
        public void println(String x) {
            Log.d("Dump", x);
        }
    }

    /**
     * Collects creation parameters; an adapter, a non-empty unit id and a view builder are
     * required, while attributes and callback may stay null.
     */
    @Keep
    public static class Builder {

        private String adUnitId;
        private RecyclerView.Adapter adapter;
        private StreamNativeAdCallback eventCallback;
        private NativeAdView.Attributes adViewAttributes;
        private NativeAdView.Builder adViewBuilder;

        public Builder setAdapter(RecyclerView.Adapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        /**
         * Leaves any attributes from an earlier setAdViewBuilder call in place.
         */
        public Builder setViewBuilder(NativeAdView.Builder adViewBuilder) {
            this.adViewBuilder = adViewBuilder;
            return this;
        }

        public Builder setAdViewBuilder(NativeAdView.Builder adViewBuilder, NativeAdView.Attributes adViewAttributes) {
            this.adViewBuilder = adViewBuilder;
            this.adViewAttributes = adViewAttributes;
            return this;
        }

        public Builder setEventCallback(StreamNativeAdCallback eventCallback) {
            this.eventCallback = eventCallback;
            return this;
        }

        /**
         * Checks adapter, unit id and view builder in that order, throwing
         * IllegalArgumentException named after the first missing one, then wires the same defaults
         * as the public constructor.
         */
        public StreamAdRecyclerAdapter build(Context context) {
            if (adapter == null) {
                throw new IllegalArgumentException("adapter");
            }

            if (TextUtils.isEmpty(adUnitId)) {
                throw new IllegalArgumentException("adUnitId");
            }

            if (adViewBuilder == null) {
                throw new IllegalArgumentException("adViewBuilder");
            }

            final AdUnitStorage adUnitStorage = AdUnitStorage.getInstance(adUnitId, AdType.NATIVE);
            return new StreamAdRecyclerAdapter(adapter,
                    new AdPositions(adUnitStorage),
                    StreamAdSource.getInstance(context, adUnitId),
                    new AdSettingsLoader(context,
                            adUnitStorage,
                            new HandshakeRequest(adUnitId,
                                    false,
                                    AdType.NATIVE,
                                    AdUnitStorage.getInstance(adUnitId, AdType.NATIVE),
                                    new HttpClient())),
                    adViewBuilder,
                    adViewAttributes,
                    eventCallback);
        }
    }

    /**
     * Inner so it can reach the adapter's placement state and notify methods; one instance serves
     * as host observer, ads-available listener and visible-range listener.
     */
    class UpdateDispatcher extends RecyclerView.AdapterDataObserver implements StreamAdSource.AdsAvailableListener, ViewPositionTracker.ViewPositionListener {

        private UpdateDispatcher() {
            // Nothing to do
        }

        @Override
        public void onChanged() {
            // A full host change recounts, places ads for the current range and refreshes
            // everything, so the AdapterChange list from placeAds is not applied here.
            placedAds.setItemCount(wrappedAdapter.getItemCount());
            placedAds.placeAds(viewPositionTracker.getVisibleRange());
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            // Start and end are mapped separately because ads inside the range widen it: host
            // items 3 to 5 mapped to 4 and 7 give a count of 7 - 4 + 1 = 4.
            if (itemCount > 0) {
                final int adjustedEndPosition = placedAds.getAdjustedPosition(positionStart + itemCount - 1);
                final int adjustedStartPosition = placedAds.getAdjustedPosition(positionStart);
                final int adjustedCount = adjustedEndPosition - adjustedStartPosition + 1;
                notifyItemRangeChanged(adjustedStartPosition, adjustedCount);
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (itemCount > 0) {
                // The start is mapped before the recount, using placement as it stood before the
                // insert; the inserted count passes through unchanged.
                final int adjustedStartPosition = placedAds.getAdjustedPosition(positionStart);
                placedAds.setItemCount(wrappedAdapter.getItemCount()); // Update total count
                notifyItemRangeInserted(adjustedStartPosition, itemCount);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (itemCount > 0) {
                final int adjustedStartPosition = placedAds.getAdjustedPosition(positionStart);
                placedAds.setItemCount(wrappedAdapter.getItemCount()); // Update total count
                // The removal widens by getRemovedAdsCount read after the recount: 3 host items
                // with a value of 1 notify 4 rows from the mapped start.
                final int diff = placedAds.getRemovedAdsCount();
                notifyItemRangeRemoved(adjustedStartPosition, itemCount + diff);
            }
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // A single moved item is passed on with mapped positions when no ad lies between them;
            // other moves cannot be expressed, so the whole list refreshes.
            if (fromPosition != toPosition) {
                final int adjustedFrom = placedAds.getAdjustedPosition(fromPosition);
                final int adjustedTo = placedAds.getAdjustedPosition(toPosition);
                // Host 2 to 5 mapped to 3 and 6 keeps a gap of 3 and is passed on; mapped to 3 and
                // 7, the gaps differ and the list refreshes.
                if (itemCount == 1 && adjustedTo - adjustedFrom == toPosition - fromPosition) {
                    notifyItemMoved(adjustedFrom, adjustedTo);
                } else {
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onAdsAvailable() {
            // Until the tracker has a visible range, available ads wait; the next range change
            // places them.
            if (viewPositionTracker.hasVisibleRange()) {
                dispatchVisibleRange(viewPositionTracker.getVisibleRange());
            }
        }

        @Override
        public void onVisibleRangeChanged(final VisibleRange visibleRange) {
            dispatchVisibleRange(visibleRange);
        }

        private void dispatchVisibleRange(final VisibleRange visibleRange) {
            // Placement runs later on the main thread with the range captured now, and each
            // resulting change is applied to this adapter in list order.
            UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    final List<AdapterChange> list = placedAds.placeAds(visibleRange);
                    for (AdapterChange diffOperation : list) {
                        diffOperation.apply(StreamAdRecyclerAdapter.this);
                    }
                }
            });
        }
    }
}
