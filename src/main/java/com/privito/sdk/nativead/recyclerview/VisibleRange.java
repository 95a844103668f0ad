/*
 * Immutable pair of adapter positions, compared by value so the tracker can tell when the range
 * has changed.
 */
package com.privito.sdk.nativead.recyclerview;

/**
 * The adapter positions on screen, both ends included.
 */
final class VisibleRange {

    final int start;
    final int end;

    VisibleRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VisibleRange && ((VisibleRange) o).start == start && ((VisibleRange) o).end == end;
    }

    @Override
    public int hashCode() {
        // Example: [2..9] hashes to 31 * 2 + 9 = 71, and equal ranges always hash alike.
        return 31 * start + end;
    }

    @Override
    public String toString() {
        return "[" + start + ".." + end + "]";
    }
}
