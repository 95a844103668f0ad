package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import com.mobile.bizo.memePhoto.R;

public final class RotateBitmapTask extends AsyncLoadTask {
    private Bitmap sourceBitmap;
    private RotationAngle angle;
    private ScaledBitmapPair transformer;

    public static enum RotationAngle {
        ANGLE_0(0), ANGLE_90(90), ANGLE_180(180), ANGLE_270(270);

        public final int degrees;

        private RotationAngle(int degrees) {
            this.degrees = degrees;
        }

        /**
         * Reduces by 360 before matching, so 450 gives ANGLE_90. Java's % keeps the sign, so -90
         * stays -90 and matches nothing. Any value that is not a quarter turn, such as 45, returns
         * null.
         */
        public static RotationAngle fromDegrees(int degrees) {
            degrees %= 360;

            for (RotationAngle angle : RotationAngle.values()) {
                if (angle.degrees == degrees) {
                    return angle;
                }
            }

            return null;
        }
    }

    /**
     * Constructor of RotateBitmapTask
     *
     * @param context        Context of activity this task is invoked from
     * @param srcBitmap      Bitmap which is going to be rotated
     * @param angle          Rotation angle
     * @param transformer    Picks the bitmap the source is rotated into
     */
    public RotateBitmapTask(Context context, Bitmap srcBitmap, RotationAngle angle, ScaledBitmapPair transformer) {
        super(context, context.getString(R.string.loading_wait));
        this.sourceBitmap = srcBitmap;
        this.angle = angle;
        this.transformer = transformer;
    }

    /**
     *
     * Called on a background thread
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        Bitmap srcBitmap = sourceBitmap;

        RotationAngle selectedAngle = angle;

        // here we switch width and height beacause of rotation
        Point outputSize = new Point(
                (selectedAngle == RotationAngle.ANGLE_180 ? srcBitmap.getWidth() : srcBitmap.getHeight()),
                (selectedAngle == RotationAngle.ANGLE_180 ? srcBitmap.getHeight() : srcBitmap.getWidth()));

        // For a 400x300 source, every angle except 180 asks for a 300x400 destination; 180 keeps
        // 400x300.
        Bitmap dstBitmap = transformer.pick(outputSize.x, outputSize.y, sourceBitmap);

        rotateBitmap(sourceBitmap, dstBitmap, angle);

        // The bitmap is handed back through result; the return value is always null.
        result = new TaskResult(true, true, null);

        result.setData(dstBitmap);

        return null;
    }

    /**
     * Rotates bitmap to new bitmap
     *
     * @param srcBitmap  Source bitmap
     * @param dstBitmap  Bitmap to which source bitmap is going to be rotated
     * @param angle      Rotation angle
     */
    public static void rotateBitmap(Bitmap srcBitmap, Bitmap dstBitmap, final RotationAngle angle) {
        // Rejects a null angle up front with a clear message instead of failing on angle.degrees.
        if (angle == null) {
            throw new NullPointerException("RotationAngle cannot be null");
        }

        // The source is read while the destination is drawn, so drawing a bitmap into itself would
        // overwrite pixels that are still to be read.
        if (srcBitmap == dstBitmap) {
            throw new IllegalArgumentException("srcBitmap should be different than dstBitmap");
        }

        Matrix rotationMatrix = new Matrix();
        rotationMatrix.postRotate(angle.degrees);

        Rect srcBitmapRect = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());

        RectF srcBitmapRectF = new RectF(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        RectF dstBitmapRect = new RectF();

        // create rotated rectangle and move it to 0, 0 position
        rotationMatrix.mapRect(dstBitmapRect, srcBitmapRectF);

        // mapRect gives the bounds of the rotated source. At 90 degrees, a 400x300 source maps to
        // left -300, top 0, right 0, bottom 400, so translating by (300, 0) brings it into the
        // destination.
        Canvas dstBitmapCanvas = new Canvas(dstBitmap);
        // Clears the destination first, so any area the rotated image does not cover ends up
        // transparent rather than keeping old pixels.
        dstBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Translate comes before concat, so drawn points are rotated first and then shifted.
        dstBitmapCanvas.translate(-dstBitmapRect.left, -dstBitmapRect.top);
        dstBitmapCanvas.concat(rotationMatrix);
        dstBitmapCanvas.drawBitmap(srcBitmap, srcBitmapRect, srcBitmapRectF, null);
        // Detaches the destination bitmap from the canvas; a NullPointerException here is ignored
        // because the pixels are already drawn.
        try {
            // can fail on some devices
            dstBitmapCanvas.setBitmap(null);
		} catch (NullPointerException e) {
		}
    }
}
