/*
 * Keeps bitmaps in an LRU cache whose size is counted in bytes, so maxSize is a byte budget, and
 * recycles each bitmap that leaves the cache.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

public final class BitmapLruCache extends LruCache<Object, Bitmap> {
    @Override
    protected final void entryRemoved(boolean evicted, Object key, Bitmap oldValue, Bitmap newValue) {
        synchronized (this) {
            // Putting the same bitmap again under its key must not recycle it; an eviction or
            // removal passes a null newValue, so the old bitmap is recycled.
            if(newValue != oldValue) {
                oldValue.recycle();
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected final int sizeOf(Object key, Bitmap value) {
        int result;
        if(Build.VERSION.SDK_INT >= 19) {
            result = value.getAllocationByteCount();
        }
        else if(Build.VERSION.SDK_INT >= 12) {
            result = value.getByteCount();
        }
        else {
            result = value.getRowBytes() * value.getHeight();
        }
        return result;
    }
    
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }
}
