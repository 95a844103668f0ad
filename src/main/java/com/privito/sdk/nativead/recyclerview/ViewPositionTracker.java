/*
 * Turns RecyclerView scroll callbacks into visible-range change events. onScrolled asks the layout
 * manager for the first and last visible adapter positions, builds a VisibleRange from them, and
 * calls the listener only when that range differs from the one stored last time. getVisibleRange
 * and hasVisibleRange read that same stored value.
 */
package com.privito.sdk.nativead.recyclerview;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Printer;

/**
 * Follows which adapter positions a RecyclerView shows (RecyclerView reports a scroll after each
 * layout too) and tells its listener when that range changes.
 */
class ViewPositionTracker extends RecyclerView.OnScrollListener {

    private final ViewPositionListener listener;
    /**
     * Last range handed to the listener; null until a layout manager first yields a usable range.
     */
    private VisibleRange visibleRange;

    ViewPositionTracker(ViewPositionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        final VisibleRange range = findVisibleRange(recyclerView.getLayoutManager());
        // A null range (an unknown layout manager or nothing laid out) is skipped, so the previous
        // range is kept rather than cleared.
        if (range != null && !range.equals(visibleRange)) {
            visibleRange = range;
            listener.onVisibleRangeChanged(range);
        }
    }

    private static VisibleRange findVisibleRange(RecyclerView.LayoutManager layoutManager) {
        int first = RecyclerView.NO_POSITION;
        int last = RecyclerView.NO_POSITION;
        if (layoutManager instanceof LinearLayoutManager) {
            first = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager grid = (StaggeredGridLayoutManager) layoutManager;
            // Each span reports its own first position, and the smallest one that is not
            // NO_POSITION wins. Example: spans giving 4, NO_POSITION and 2 yield first = 2.
            for (int position : grid.findFirstVisibleItemPositions(null)) {
                if (position != RecyclerView.NO_POSITION && (first == RecyclerView.NO_POSITION || position < first)) {
                    first = position;
                }
            }
            for (int position : grid.findLastVisibleItemPositions(null)) {
                // NO_POSITION is -1, so max passes over empty spans. Example: lasts of 9, -1 and 7
                // yield 9.
                last = Math.max(last, position);
            }
        }
        return (first == RecyclerView.NO_POSITION || last < first) ? null : new VisibleRange(first, last);
    }

    VisibleRange getVisibleRange() {
        return visibleRange;
    }

    boolean hasVisibleRange() {
        return visibleRange != null;
    }

    void dump(Printer pw, String prefix) {
        pw.println(prefix + "ViewPositionTracker {visibleRange: " + visibleRange + "}");
    }

    interface ViewPositionListener {
        void onVisibleRangeChanged(VisibleRange visibleRange);
    }
}
