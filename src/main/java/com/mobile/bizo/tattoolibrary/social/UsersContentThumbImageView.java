/*
 * Draws a thumbnail cropped to fill the view while keeping its aspect ratio. It uses the view's
 * own bitmap when there is one and otherwise a default thumbnail set by the caller.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * ImageView to draw thumbs of photos in users content list.
 * Current photo is drawn with "center fill" way. Also, if no photo
 * is set as ImageView image, there is an additional mode that would
 * draw the photo that was passed with setDefaultThumbBitmap() method.
 */
public class UsersContentThumbImageView extends ImageView {
  private Bitmap defaultThumbBitmap;
  /**
   * Reused on every draw instead of allocating new rectangles.
   */
  private Rect sourceRect = new Rect();
  private RectF destRect = new RectF();
  
  public UsersContentThumbImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  public UsersContentThumbImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public UsersContentThumbImageView(Context context) {
    super(context);
  }
  
  public void setDefaultThumbBitmap(Bitmap defaultThumbBitmap) {
    this.defaultThumbBitmap = defaultThumbBitmap;
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    // onDraw does not call the superclass, so the view's drawable appears only through this
    // bitmap. A drawable that is not a BitmapDrawable, or has no bitmap, falls back to the default
    // thumbnail.
    Bitmap bitmapToDraw = defaultThumbBitmap;
    
    Drawable imageViewDrawable = getDrawable();
    if(imageViewDrawable instanceof BitmapDrawable) {
      Bitmap drawableBitmap = ((BitmapDrawable)imageViewDrawable).getBitmap();
      if(drawableBitmap != null) {
        bitmapToDraw = drawableBitmap;
      }
    }
    
    try {
      int viewWidth = getWidth();
      int viewHeight = getHeight();
      
      // Nothing is drawn when no bitmap is available or before layout has given the view a size.
      if(bitmapToDraw != null && viewWidth > 0 && viewHeight > 0) {
        int bitmapWidth = bitmapToDraw.getWidth();
        int bitmapHeight = bitmapToDraw.getHeight();
        
        float scaleX = (float)bitmapWidth / viewWidth;
        float scaleY = (float)bitmapHeight / viewHeight;
        // The smaller ratio picks the largest centered source region with the view's aspect ratio.
        // For a 1000x500 bitmap in a 200x200 view, the ratios are 5 and 2.5, so a 500x500 region
        // starting at x 250 is scaled down to fill the view.
        float scale = Math.min(scaleX, scaleY);
        
        int finalBitmapWidth = (int)(viewWidth * scale);
        int finalBitmapHeight = (int)(viewHeight * scale);
        
        int bitmapOffsetX = (bitmapWidth - finalBitmapWidth) / 2;
        int bitmapOffsetY = (bitmapHeight - finalBitmapHeight) / 2;
        
        sourceRect.set(bitmapOffsetX, bitmapOffsetY, bitmapOffsetX + finalBitmapWidth, bitmapOffsetY + finalBitmapHeight);    
        destRect.set(0, 0, viewWidth, viewHeight);
        
        canvas.drawBitmap(bitmapToDraw, sourceRect, destRect, null);
      }
    } catch(Exception e) {
      // Errors are logged and not rethrown, so that frame is left without the thumbnail.
      Log.e("UsersContentThumbImageView", "Exception while drawing view: " + e.getMessage());
    }    
  }
}
