/*
 * Position-mapping contract that PlacementAdapter relies on. It converts between adjusted
 * positions, which include placed items, and original ones; supplies placed items, ids, views and
 * view types; and receives the wrapped adapter's count and observers.
 */
package com.privito.sdk.nativead;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface PlacementDelegate {

    int getAdjustedCount();

    boolean isPlacedPosition(int position);

    int getOriginalPosition(int adjustedPosition);

    Object getPlacedItem(int position);

    long getPlacedItemId(int adjustedPosition);

    View getPlacedView(int adjustedPosition, View convertView, ViewGroup parent);

    int getPlacedViewTypeCount();

    int getPlacedItemViewType(int adjustedPosition);

    void setOriginalCount(int originalCount);

    void registerPlacedDataSetObserver(DataSetObserver observer);

    boolean isViewInstantiated(View convertView);

    void onBindView(View view, int adjustedPosition);

}
