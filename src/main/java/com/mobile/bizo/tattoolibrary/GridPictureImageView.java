/*
 * An image view for grid cells that draws its bitmap and then overlays an optional lock image, an
 * optional "new" badge and an optional text label. The image matrix maps the bitmap's size to
 * on-screen bounds, and each overlay is placed at those bounds or at a rect its RectObtainer
 * returns. setImages supplies everything drawn. With a null or recycled bitmap, onDraw returns
 * before drawing the image or any overlay.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GridPictureImageView extends ImageView {
    private Bitmap bitmap;
    private Bitmap lockBitmap;
    private Bitmap newLabelBitmap;
    private Paint textPaint;
    private Rect textBounds;
    private Rect labelRect;
    private RectObtainer lockSizeObtainer;
    private RectObtainer newLabelSizeObtainer;
    private String label;

    /**
     * This rect is reused every frame and holds where the bitmap appears on screen.
     */
    private RectF bounds = new RectF();

    public GridPictureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GridPictureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridPictureImageView(Context context) {
        super(context);
    }

    public void setLockSizeObtainer(RectObtainer lockSizeObtainer) {
        this.lockSizeObtainer = lockSizeObtainer;
    }

    public void setNewLabelSizeObtainer(RectObtainer newLabelSizeObtainer) {
        this.newLabelSizeObtainer = newLabelSizeObtainer;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public final void setImages(Bitmap bitmap, Bitmap lockBitmap, Bitmap newLabelBitmap, String label) {
        this.bitmap = bitmap;
        this.lockBitmap = lockBitmap;
        this.newLabelBitmap = newLabelBitmap;
        this.label = label;
        // The bitmap also goes to ImageView, so its scale type produces the image matrix used in
        // onDraw.
        super.setImageBitmap(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(bitmap == null || bitmap.isRecycled()) return;

        super.onDraw(canvas);

        // Mapping the bitmap size through the image matrix gives its displayed rect; for example,
        // 100x100 scaled by 2 and shifted by 10 becomes (10,10,210,210).
        bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Matrix matrix = getImageMatrix();
        matrix.mapRect(bounds);

        // The lock is drawn before the badge, so the badge lies above it, and the label is drawn
        // last.
        drawLayer(canvas, lockBitmap, lockSizeObtainer);
        drawLayer(canvas, newLabelBitmap, newLabelSizeObtainer);

        if(label != null && label.length() > 0) {
            if(textPaint == null) {
                textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(Color.BLACK);
            }
            // The size is reset to 20 each frame because the previous frame left a scaled size,
            // and 20 is the base the scale is computed from.
            textPaint.setTextSize(20);

            if(textBounds == null) textBounds = new Rect();

            textPaint.getTextBounds(label, 0, label.length(), textBounds);

            if(labelRect == null) labelRect = new Rect();

            // The label box spans the middle 80% of the width and the band from 65% to 85% of the
            // height.
            labelRect.set((int)(0.1f * canvas.getWidth()), (int)(0.65f * canvas.getHeight()), (int)(0.9f * canvas.getWidth()), (int)(0.85f * canvas.getHeight()));
            // The text is scaled to fit the box on its tighter axis; for example, a 160x40 box
            // with text measuring 80x16 at size 20 gives min(2, 2.5) = 2, so the size becomes 40.
            float scale = Math.min(labelRect.width() / (float)textBounds.width(), labelRect.height() / (float)textBounds.height());
            textPaint.setTextSize(20 * scale);

            textPaint.getTextBounds(label, 0, label.length(), textBounds);

            int centerX = labelRect.centerX();
            // The baseline sits half the text height below the box centre, raised by the descent,
            // to centre the measured text vertically.
            int centerY = (int)(labelRect.centerY() - textPaint.descent() + textBounds.height() / 2);

            canvas.drawText(label, centerX, centerY, textPaint);
        }
    }

    private boolean drawLayer(Canvas canvas, Bitmap drawingBitmap, RectObtainer sizeObtainer) {
        if(drawingBitmap == null || drawingBitmap.isRecycled()) {
            return false;
        }

        // Without an obtainer, the overlay stretches over the whole displayed bitmap.
        RectF rect = sizeObtainer != null ? sizeObtainer.obtain(bounds, canvas.getWidth(), canvas.getHeight()) : bounds;

        canvas.drawBitmap(drawingBitmap, null, rect, null);
        return true;
    }

    public static interface RectObtainer {
        /**
         * The obtainer receives the displayed bitmap bounds and the canvas size, and returns the
         * rect for the overlay.
         */
        public RectF obtain(RectF originalBounds, int canvasWidth, int canvasHeight);
    }

}
