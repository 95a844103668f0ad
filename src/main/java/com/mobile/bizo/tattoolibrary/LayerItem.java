/*
 * Holds the immutable data of one layer row: label, thumbnail, highlight flag and position.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;

public final class LayerItem {
    public final String text;
    public final Bitmap bitmap;
    public final boolean highlighted;
    public final int position;
    
    public LayerItem(String text, Bitmap bitmap) {
        this(text, bitmap, false, 0);
    }
    
    /**
     * Only this constructor marks an item highlighted and sets a position; the two-argument one
     * leaves position at 0.
     */
    public LayerItem(String text, Bitmap bitmap, int position) {
        this(text, bitmap, true, position);
    }
    
    private LayerItem(String text, Bitmap bitmap, boolean highlighted, int position) {
        this.text = text;
        this.bitmap = bitmap;
        this.highlighted = highlighted;
        this.position = position;
    }
}
