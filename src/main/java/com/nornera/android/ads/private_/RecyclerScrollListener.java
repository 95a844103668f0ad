package com.nornera.android.ads.private_;

import android.support.v7.widget.RecyclerView;

import java.util.WeakHashMap;

/**
 * A {@link android.support.v7.widget.RecyclerView.OnScrollListener} that
 * automatically keeps track of the visible range of items.
 *
 * Subclasses should override {@link #onScrollChanged(android.support.v7.widget.RecyclerView,int,int,int,int,int)}
 * instead of {@link #onScrolled(android.support.v7.widget.RecyclerView,int,int)}
 */
public abstract class RecyclerScrollListener extends RecyclerView.OnScrollListener {

  /**
   * Keeps one VisibleRange per RecyclerView. Weak keys let a discarded view be collected together
   * with its state.
   */
  private WeakHashMap<RecyclerView, VisibleRange> scrollStates =
    new WeakHashMap<>();

  protected RecyclerScrollListener() {
  }

  /**
   * Called at the end of the onScrolled(), sets the position range and
   * recycler view for the recycleListener.
   * @param firstPosition First item position in the visible range
   * @param lastPosition Last item position in the visible range
   * @param itemCount Total items on the Adapter (View)
   */
  public void onScrollChanged(RecyclerView view, int dx, int dy, int firstPosition,
                              int lastPosition, int itemCount) {
  }

  /**
   * Called when the recycler view has been scrolled,
   * gets the visible range and calls the onScrollChanged method.
   */
  @Override
  public final void onScrolled(RecyclerView view, int dx, int dy) {
    VisibleRange scrollState = getScrollState(view);

    int firstPosition = scrollState.findFirstVisiblePosition();
    int lastPosition = scrollState.findLastVisiblePosition();
    int itemCount = scrollState.getItemCount();

    onScrollChanged(view, dx, dy, firstPosition, lastPosition,
                    itemCount);
  }


  /**
   * A VisibleRange reads the layout manager only once, when it is built. If the view later gets
   * another layout manager, the cached state keeps the old one.
   */
  private VisibleRange getScrollState(RecyclerView view) {
    VisibleRange scrollState = scrollStates.get(view);
    if (scrollState == null) {
      scrollState = new VisibleRange(view);
      scrollStates.put(view, scrollState);
    }
    return scrollState;
  }
}
