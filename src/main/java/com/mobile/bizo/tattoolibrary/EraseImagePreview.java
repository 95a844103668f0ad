/*
 * An image view that lets a caller paint extra content over the shown image through an optional
 * callback, then frames the whole view with a white outline. On every draw the image comes first,
 * then the callback's drawing, then the frame, so the callback's output sits above the picture and
 * below the border.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

public class EraseImagePreview extends ImageView {

    private DrawCallback drawCallback;
    private Paint strokePaint;

    public EraseImagePreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public EraseImagePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public EraseImagePreview(Context context) {
        super(context);
        initPaint();
    }

    @SuppressLint("NewApi")
    private void initPaint() {
        // Software layers exist only from API 11, so older devices keep their default layer type.
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The stroke is 6 dp converted to pixels and truncated to an int; for example, at a
        // density of 3.0 this gives 18 px.
        strokePaint.setStrokeWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));
    }

    public DrawCallback getDrawCallback() {
        return drawCallback;
    }

    public void setDrawCallback(DrawCallback drawCallback) {
        this.drawCallback = drawCallback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no callback set, only the image and the frame are drawn.
        if (drawCallback != null) drawCallback.draw(canvas);

        // The frame is drawn last so it stays on top; a STROKE line is centred on the rectangle
        // edge, so about half its width falls outside the view and is clipped.
        canvas.drawRect(0, 0, getWidth(), getHeight(), strokePaint);
    }

    public static interface DrawCallback {
        public void draw(Canvas canvas);
    }
}
