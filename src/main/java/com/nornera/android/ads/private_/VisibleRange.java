/*
 * Finds the adapter positions of the first and last item views that lie at least partly inside a
 * RecyclerView's padded viewport. It scans the layout manager's attached children along whichever
 * axis that manager scrolls. The layout manager is captured once in the constructor, so a manager
 * set on the RecyclerView later is not seen.
 */
package com.nornera.android.ads.private_;

import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class VisibleRange {

  private final RecyclerView recyclerView;

  private final RecyclerView.LayoutManager layoutManager;

  VisibleRange(RecyclerView recyclerView) {
    if (recyclerView == null) {
      throw new NullPointerException("Recycler View is null");
    }

    this.recyclerView = recyclerView;
    this.layoutManager = recyclerView.getLayoutManager();
  }

  int getItemCount() {
    return layoutManager == null ? 0 : layoutManager.getItemCount();
  }

  int findFirstVisiblePosition() {
    // Because requireFullVisible is false, the first child that overlaps the viewport wins, even
    // if it is only partly shown. When no child overlaps, the result is NO_POSITION.
    View child = findVisibleChild(0, layoutManager.getChildCount(), false, true);
    return child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
  }

  int findLastVisiblePosition() {
    // Scans from the last child down to index 0. The end bound of -1 is exclusive.
    View child = findVisibleChild(layoutManager.getChildCount() - 1, -1, false, true);
    return child != null ? recyclerView.getChildAdapterPosition(child) : RecyclerView.NO_POSITION;
  }

  private View findVisibleChild(int replaceWith, int rangeBottom, boolean requireFullVisible,
                                boolean acceptPartiallyVisible) {
    OrientationHelper helper;
    if (layoutManager.canScrollVertically()) {
      helper = OrientationHelper.createVerticalHelper(layoutManager);
    } else {
      helper = OrientationHelper.createHorizontalHelper(layoutManager);
    }

    int topBound = helper.getStartAfterPadding();
    int bottomBound = helper.getEndAfterPadding();
    // The step direction comes from the bounds. For example, start 4 and end -1 give a step of -1
    // and visit children 4, 3, 2, 1, 0. Equal bounds visit nothing.
    int incrementReplace = rangeBottom > replaceWith ? 1 : -1;
    View partiallyVisible = null;
    for (int i = replaceWith; i != rangeBottom; i += incrementReplace) {
      View child = layoutManager.getChildAt(i);
      int childStart = helper.getDecoratedStart(child);
      int childEnd = helper.getDecoratedEnd(child);

      // A child overlaps when it starts before the end bound and ends after the start bound. With
      // bounds 0 to 1000, a child spanning -50 to 20 counts, while one spanning 1000 to 1200 does
      // not.
      if (childStart < bottomBound && childEnd > topBound) {
        // In full-visibility mode the first fully shown child is returned at once. The first
        // partly shown child is kept as a fallback only when partial matches are accepted.
        if (requireFullVisible) {
          if (childStart >= topBound && childEnd <= bottomBound) {
            return child;
          } else if (acceptPartiallyVisible && partiallyVisible == null) {
            partiallyVisible = child;
          }
        } else {
          return child;
        }
      }
    }

    return partiallyVisible;
  }

}
