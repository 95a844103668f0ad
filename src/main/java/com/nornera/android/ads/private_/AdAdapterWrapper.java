/*
 * Adapts a RecyclerView adapter to the ItemSource interface, passing item counts, view types and
 * item ids through to it. The view-type count and the free view type both come from scanning every
 * current position of the adapter, so each call makes one getItemViewType call per item.
 */
package com.nornera.android.ads.private_;

import android.support.v7.widget.RecyclerView;

import com.nornera.android.ads.R;

import java.util.HashSet;
import java.util.Set;

public class AdAdapterWrapper implements ItemSource {

  private RecyclerView.Adapter adapter;

  public AdAdapterWrapper(RecyclerView.Adapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public int getItemCount() {
    return adapter.getItemCount();
  }

  @Override
  public int getItemViewType(int position) {
    return adapter.getItemViewType(position);
  }

  @Override
  public int getViewTypeCount() {
    return getViewTypes().size();
  }

  @Override
  public int getFreeViewType() {
    // Starts from the ilm_native_ad resource id and steps upward past any type in use. For
    // example, if that id and the next one are both taken, the result is the id plus two. With an
    // empty adapter the id itself is returned.
    int currentType = R.id.ilm_native_ad;
    Set<Integer> viewTypes = getViewTypes();

    // Increment the type until finding a not used one
    while(viewTypes.contains(currentType)) {
      currentType++;
    }

    return currentType;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return adapter.getItemId(position);
  }

  private Set<Integer> getViewTypes() {
    Set<Integer> viewTypes = new HashSet<>();
    // Only the positions present right now are scanned, so a type the adapter supports but no
    // current item uses is not counted.
    int currentCount = adapter.getItemCount();
    for(int i = 0; i < currentCount; i ++) {
      viewTypes.add(adapter.getItemViewType(i));
    }

    return viewTypes;
  }
}
