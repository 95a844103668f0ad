/*
 * Shows a standard SeekBar upright by having the superclass lay itself out with width and height
 * swapped, then rotating the canvas by -90 degrees before the superclass draws. Touches are read
 * along the y axis, with the bottom meaning 0 and the top meaning max, and are turned into
 * progress here. Start and stop tracking callbacks go to the listener kept by
 * setOnSeekBarChangeListener.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
    /**
     * Kept here because the touch handling below sends the tracking callbacks itself.
     */
    private SeekBar.OnSeekBarChangeListener changeListener;
    private Drawable thumb;
    
    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        super.setOnSeekBarChangeListener(listener);
        this.changeListener = listener;
    }
    
    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        this.thumb = thumb;
    }
    
    public Drawable getThumbDrawable() {
        return thumb;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Dimensions are swapped so the superclass sizes its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }
    
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The superclass measured against swapped specs, so its result is swapped back.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        {
            final float aspect = 1.0F;
            int width = this.getWidth();
            if (aspect > 0) {
                if (thumb != null && width > 0) {
                    // The thumb is scaled so its height spans the view's width, keeping its aspect
                    // ratio around its current center; e.g. a 20x40 thumb in a 60px wide view
                    // becomes 30x60.
                    int newWidth = (int) ((aspect * thumb.getIntrinsicWidth() * width) / thumb.getIntrinsicHeight());
                    int prevCenter = thumb.getBounds().centerX();
                    thumb.setBounds(prevCenter - (newWidth / 2), 0, prevCenter + (newWidth / 2), 0 + width);
                }
            }
        }
        {
            Drawable progressDrawable = getProgressDrawable();
            int aspect = this.getWidth();
            if(progressDrawable != null && aspect > 0) {
                int prevCenter = progressDrawable.getBounds().centerY();
                // Track thickness is half the view's width, e.g. 30px for a 60px wide bar,
                // centered on its previous center.
                int newHeight = (int) (0.5F * aspect);
                
                progressDrawable.setBounds(progressDrawable.getBounds().left,
                        prevCenter - (newHeight / 2),
                        progressDrawable.getBounds().right,
                        prevCenter + (newHeight / 2));
            }
        }
        // Rotate the canvas
        canvas.rotate(-90);
        // After the -90 degree turn the drawing would fall above the view; shifting by -height
        // brings it back, so the track runs bottom to top.
        canvas.translate(-getHeight(), 0);
        
        super.onDraw(canvas);
    }
    
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-runs onSizeChanged with the current size, which the override above passes swapped to
        // the superclass, after every progress change.
        this.onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        
        // The superclass handler has already run; a disabled bar then reports the touch as not
        // handled.
        if(!isEnabled())
            return false;
        
        int max = getMax();
        // Progress is measured up from the bottom: with max 100 and height 200, a touch at y 50
        // gives 100 - 25 = 75; touches outside the view give values that setProgress clamps to
        // 0..max.
        int prev = max - (int) (max * event.getY() / getHeight());
        
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            startTracking();
            setProgress(prev);
            break;
        }
        case MotionEvent.ACTION_UP: {
            if(tracking) {
                setProgress(prev);
                stopTracking();
            }
            else {
                // An up without a tracked down still sends a full start and stop pair around the
                // change.
                startTracking();
                setProgress(prev);
                stopTracking();
            }
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            if (!tracking) {
                startTracking();
            }
            setProgress(prev);
            break;
        }
        case MotionEvent.ACTION_CANCEL: {
            if (tracking) {
                stopTracking();
            }
            break;
        }
        }
        return true;
    }
    
    private boolean tracking;
    
    private void startTracking() {
        tracking = true;
        if(changeListener != null) {
            changeListener.onStartTrackingTouch(this);
        }
    }
    
    private void stopTracking() {
        tracking = false;
        if (changeListener != null) {
            changeListener.onStopTrackingTouch(this);
        }
    }
    
    public final boolean isTracking() {
        return tracking;
    }
}
