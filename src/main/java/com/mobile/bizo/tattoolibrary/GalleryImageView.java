/*
 * An image view that can paint a thumbnail bitmap centre-cropped to fill the whole view, beneath
 * its normal ImageView drawing. Any exception while drawing is logged, and the rest of that frame
 * is skipped.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class GalleryImageView extends ImageView {

    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();
    private Bitmap thumbBitmap;

    public GalleryImageView(Context context) {
        super(context);
    }

    public GalleryImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GalleryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setThumbBitmap(Bitmap bitmap) {
        thumbBitmap = bitmap;
        // invalidate schedules a redraw with the new thumbnail.
        invalidate();
    }

    public Bitmap getThumbBitmap() {
        return thumbBitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        try {
        	int width = getWidth();
        	int height = getHeight();
        	
        	if(thumbBitmap != null && width > 0 && height > 0) {
	            int bWidth = thumbBitmap.getWidth();
	            int bHeight = thumbBitmap.getHeight();
	            
	            float scaledBy;
	            // The smaller bitmap-to-view ratio is chosen so the cropped source covers the view
	            // on both axes. For example, a 400x300 bitmap in a 200x100 view gives ratios 2 and
	            // 3, so scaledBy is 2, the source is 400x200, and 50 px are cropped at top and
	            // bottom.
	            if(bWidth / (float)width < bHeight / (float)height){
	            	scaledBy = bWidth / (float)width; 
	            } else {
	            	scaledBy = bHeight / (float)height;
	            }
	
	            int w = (int)((float)width * scaledBy);
	            int h = (int)((float)height * scaledBy);
	
	            int xPad = (bWidth - w) / 2;
	            int yPad = (bHeight - h) / 2;
	
	            srcRect.set(xPad, yPad, w + xPad, h + yPad);
	            
	            dstRect.set(0, 0, width, height);
	            canvas.drawBitmap(thumbBitmap, srcRect, dstRect, null);
	        }
            // super.draw runs after the thumbnail, so the view's background and drawable paint
            // over it.
            super.draw(canvas);
        } catch(Exception e) {
            Log.e("GalleryImageView", "Exception while drawing view: " + e.getMessage());
        }
    }
}
