/*
 * Represents one pending list update as an object that later sends the matching notification to a
 * RecyclerView adapter; a removal notifies its single position.
 */
package com.privito.sdk.nativead.recyclerview;

import android.support.v7.widget.RecyclerView;

abstract class AdapterChange {

    abstract void apply(RecyclerView.Adapter adapter);

    static class ItemRemovedChange extends AdapterChange {

        final int position;

        ItemRemovedChange(int position) {
            this.position = position;
        }

        @Override
        void apply(RecyclerView.Adapter adapter) {
            adapter.notifyItemRemoved(position);
        }
    }

    static class ItemInsertedChange extends AdapterChange {

        final int position;

        ItemInsertedChange(int position) {
            this.position = position;
        }

        @Override
        void apply(RecyclerView.Adapter adapter) {
            // An insert at position 0 or below is sent as a full data-set refresh instead of a
            // single insert.
            if (position > 0) {
                adapter.notifyItemInserted(position);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
