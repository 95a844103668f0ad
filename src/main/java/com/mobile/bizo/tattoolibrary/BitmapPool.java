/*
 * A pool of same-sized ARGB_8888 Bitmap objects. The AllRecyclableGenericPool base calls
 * onAllocatePoolItem whenever it needs a new item, and the three-argument constructor can fill the
 * pool up front.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;

import com.mobile.bizo.common.AllRecyclableGenericPool;

public final class BitmapPool extends AllRecyclableGenericPool<Bitmap>
{
    private int width;
    private int height;
    
    @Override
    protected final Bitmap onAllocatePoolItem()
    {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        return bmp;
    }
    
    public BitmapPool(int width, int height)
    {
        this(width, height, 0);
    }
    
    public BitmapPool(int width, int height, int countToAllocate)
    {
        super(0);
        this.width = width;
        this.height = height;
        
        // width and height are assigned before this point because onAllocatePoolItem reads them
        // when items are created; a zero or negative count leaves the pool empty.
        if(countToAllocate > 0)
        {
            batchAllocatePoolItems(countToAllocate);
        }
    }
    
    /**
     * Each ARGB_8888 pixel takes four bytes, hence the shift by two: a 100 x 50 pool gives 5000 <<
     * 2 = 20000 bytes per bitmap.
     */
    public final int getByteCount()
    {
        return (this.width * this.height) << 2;
    }
}
