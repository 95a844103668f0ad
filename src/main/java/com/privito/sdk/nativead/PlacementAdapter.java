/*
 * Wraps a list adapter and interleaves placed items with its rows. Adjusted positions are mapped
 * to original ones through the PlacementDelegate methods a subclass implements. registerObservers
 * keeps the two sides in sync: changes in the wrapped adapter update the delegate's original count
 * and re-notify, and placed-data changes re-notify as well. Placed view types are numbered after
 * the wrapped adapter's, and positions neither side can draw get a transparent stub.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.privito.sdk.logger.Logger;

public abstract class PlacementAdapter extends BaseAdapter implements PlacementDelegate {

    /**
     * Typed as Adapter, so ListAdapter-only methods are reached through instanceof checks.
     */
    private final Adapter adapter;

    private View placedView;

    public PlacementAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    static View createStubView(Context context) {
        View view = new View(context);
        view.setBackgroundResource(android.R.color.transparent);
        return view;
    }

    /**
     * The current count is pushed once after registering, because the observer fires only on later
     * changes; invalidation resets the count to 0.
     */
    protected void registerObservers() {
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                setOriginalCount(adapter.getCount());
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                setOriginalCount(0);
                notifyDataSetInvalidated();
            }
        });

        setOriginalCount(adapter.getCount());

        registerPlacedDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return getAdjustedCount();
    }

    /**
     * Reflects only the wrapped adapter, so a list holding only placed items still reports empty.
     */
    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    @Override
    public Object getItem(int adjustedPosition) {
        if (isPlacedPosition(adjustedPosition)) {
            return getPlacedItem(adjustedPosition);
        } else {
            return adapter.getItem(getOriginalPosition(adjustedPosition));
        }
    }

    @Override
    public long getItemId(int adjustedPosition) {
        if(isPlacedPosition(adjustedPosition)) {
            return getPlacedItemId(adjustedPosition);
        } else {
            return adapter.getItemId(getOriginalPosition(adjustedPosition));
        }
    }

    /**
     * convertView goes to the placed path only when the delegate recognises it as instantiated,
     * and to the wrapped adapter otherwise, so recycled views never cross sides. When both sides
     * return null, the shared stub is returned without onBindView.
     */
    @Override
    public View getView(int adjustedPosition, View convertView, ViewGroup parent) {
        boolean viewInstantiated = isViewInstantiated(convertView);

        View view = getPlacedView(adjustedPosition, viewInstantiated ? convertView : null, parent);
        if (view == null) {
            view = getOriginalView(adjustedPosition, viewInstantiated ? null : convertView, parent);
        }

        if (view != null) {
            onBindView(view, adjustedPosition);
        } else {
            view = getStubView(parent.getContext());
        }

        return view;
    }

    @Override
    public int getItemViewType(int adjustedPosition) {
        if (isPlacedPosition(adjustedPosition)) {
            // Example: with 3 wrapped types (0 to 2) and a placed type of 1, the result is 3 - 1 +
            // 1 = 3.
            return adapter.getViewTypeCount() - 1 + getPlacedItemViewType(adjustedPosition);
        }
        return adapter.getItemViewType(getOriginalPosition(adjustedPosition));
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount() + getPlacedViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False for any wrapped adapter that is not a ListAdapter; placed items are not
        // considered.
        return (adapter instanceof ListAdapter)
                && ((ListAdapter) adapter).areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        // Placed positions are always enabled, while original rows without a ListAdapter report
        // false.
        if (isPlacedPosition(position)) {
            return true;
        } else if (adapter instanceof ListAdapter) {
            ListAdapter listAdapter = (ListAdapter) adapter;
            return listAdapter.isEnabled(getOriginalPosition(position));
        }

        return false;
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    View getOriginalView(int adjustedPosition, View convertView, ViewGroup parent) {
        int originalPosition = getOriginalPosition(adjustedPosition);

        int adapterItemCount = adapter.getCount();

        // Catches a mapping that is ahead of the wrapped adapter, for example original position 10
        // with 10 items; the null return makes getView fall back to the stub.
        if (originalPosition >= adapterItemCount) {
            Logger.error("Adapter content has unsynchronized updates: " +
                    "unable to clarify original view to return for position = " + originalPosition + ", " +
                    "with total adapter content size = " + adapterItemCount);
            return null;
        }

        return adapter.getView(originalPosition, convertView, parent);
    }

    /**
     * One stub is created lazily from the first context and returned for every position that
     * cannot be filled.
     */
    View getStubView(Context context) {
        if (placedView == null) {
            placedView = createStubView(context);
        }

        return placedView;
    }

}
