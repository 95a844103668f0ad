/*
 * Loads an image from a URI into preallocated bitmaps, then applies EXIF orientation, an optional
 * rotation and an optional target size in place. loadImage resolves and checks the URI and decodes
 * into decodedBitmap. It then draws the transformed image into transformBitmap and copies it back
 * into decodedBitmap, resizing both with reconfigure instead of allocating. The bitmaps come
 * either from two caller bitmaps or from a ReusableBitmapHolder, and any failure is reported and
 * passed to the parent LoadImageTask's allocating loadImage.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.memePhoto.R;

import java.io.File;
import java.io.IOException;

import org.acra.ACRA;

public final class ReusableLoadImageTask extends LoadImageTask
{
    /**
     * Set only by the holder constructor. When it is non-null, its bitmaps are recycled on failure
     * and it is returned as the scaled pair.
     */
    private ReusableBitmapHolder bitmapPool;
    private Bitmap decodedBitmap;
    private Bitmap transformBitmap;
    /**
     * While true, loadImage runs the orientation, rotation and scaling pass; disableTransform
     * clears it.
     */
    private boolean transformEnabled = true;

    @Override
    protected final Void loadImage(Void... params)
    {
        Uri parsedUri = resolveUri(sourceUri);

        if(parsedUri == null)
        {
            result = createResult(true, false, context.getString(R.string.loading_error), null);
            return null;
        }

        // A header-only check: an image that cannot be read gives the same loading error result as
        // a URI that cannot be resolved.
        if(!canDecode(context, parsedUri))
        {
            result = createResult(true, false, context.getString(R.string.loading_error), null);
            return null;
        }

        try
        {
            BitmapHelper.loadBitmap(context, parsedUri, decodedBitmap, transformBitmap);
        }
        catch(Exception e)
        {
            return handleError(e, "reusableLoading failed", params);
        }

        // This is the same object as decodedBitmap. The transform below resizes it in place, so
        // the log and the result later see the final size.
        Bitmap decoded = decodedBitmap;

        if(transformEnabled)
        {
            try
            {
                Bitmap finalBitmap = decodedBitmap;
                Bitmap tempBitmap = transformBitmap;

                // Both bitmaps are reconfigured to the same final size below, so equal allocations
                // are required before any drawing starts.
                if(finalBitmap.getAllocationByteCount() != tempBitmap.getAllocationByteCount())
                {
                    throw new IllegalArgumentException("tempBitmap should have the same size as transformed one");
                }

                float finalWidth = finalBitmap.getWidth();
                float finalHeight = finalBitmap.getHeight();
                RectF finalDstRect = new RectF(0, 0, finalWidth, finalHeight);
                // The matrix starts from the EXIF orientation, and the optional rotation is
                // applied after it.
                Matrix finalMatrix = getExifMatrix(context, parsedUri);

                if(rotation != null)
                {
                    finalMatrix.postRotate(rotation.degrees);
                }

                if(targetSize != null)
                {
                    // Maps the frame through orientation and rotation to get its rotated bounds,
                    // then scales so those bounds equal targetSize. A 400 x 300 image turned 90
                    // degrees has 300 x 400 bounds, and a 150 x 200 target gives a scale of 0.5 by
                    // 0.5.
                    finalMatrix.mapRect(finalDstRect);
                    finalMatrix.postScale(targetSize.x / finalDstRect.width(), targetSize.y / finalDstRect.height());
                }

                // Recomputes the bounds with the full matrix. Rotation about the origin moves them
                // off the origin: 90 degrees maps 0,0,400,300 to left -300, top 0.
                finalDstRect.set(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
                finalMatrix.mapRect(finalDstRect);

                // With a target size, the exact requested dimensions are used instead of the
                // rounded bounds.
                int finalWidthI = targetSize != null ? targetSize.x : Math.round(finalDstRect.width());
                int finalHeightI = targetSize != null ? targetSize.y : Math.round(finalDstRect.height());

                tempBitmap.reconfigure(finalWidthI, finalHeightI, decodedBitmap.getConfig());

                Canvas bitmapCanvas = new Canvas(tempBitmap);
                // The scratch bitmap is reused, so its old pixels are cleared before drawing.
                bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                // Shifts the transformed image so its bounds start at 0,0. In the 90 degree
                // example this is a translation of +300 on x.
                bitmapCanvas.translate(-finalDstRect.left, -finalDstRect.top);
                bitmapCanvas.concat(finalMatrix);
                bitmapCanvas.drawBitmap(finalBitmap, new Rect(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight()), new RectF(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight()), null);
                bitmapCanvas.setBitmap(null);

                // decodedBitmap was the drawing source, so it is resized and overwritten only
                // after tempBitmap holds the result.
                decodedBitmap.reconfigure(finalWidthI, finalHeightI, decodedBitmap.getConfig());
                Canvas outCanvas = new Canvas(decodedBitmap);
                outCanvas.drawBitmap(tempBitmap, new Matrix(), null);
                outCanvas.setBitmap(null);

                if(bitmapPool != null)
                {
                    // Resizes the holder's scaled bitmap to the original's dimensions with width
                    // and height swapped.
                    bitmapPool.getScaled().reconfigure(bitmapPool.getOriginal().getHeight(), bitmapPool.getOriginal().getWidth(), bitmapPool.getOriginal().getConfig());
                }
            }
            catch(Exception e)
            {
                return handleError(e, "reusableTransforming failed", params);
            }
        }

        Log.i("test", "loaded bitmap width=" + decoded.getWidth() + ", height=" + decoded.getHeight());

        // The holder itself serves as the scaled pair. Without a holder, a new pair wrapping
        // decoded is created only when keepCopy is set.
        ScaledBitmapPair scaled = bitmapPool;

        if(scaled == null && keepCopy)
        {
            scaled = new ScaledBitmapPair(decoded);
        }

        // photoCopy is passed on only when copyToPhotoFile reports success.
        File photoCopy = copyToPhotoFile(parsedUri) ? this.photoCopy : null;

        result = createResult(true, true, null, new LoadResult(decoded, scaled, photoCopy));
        return null;
    }

    /**
     * Reports the exception silently and logs it, recycles both holder bitmaps when a holder is
     * used, then runs the parent's loadImage. A failed reuse therefore still produces a normal,
     * allocating load.
     */
    private Void handleError(Exception e, String msg, Void... params)
    {
        ACRA.getErrorReporter().handleSilentException(e);
        Log.e("ReusableLoadImageTask", msg, e);

        if(bitmapPool != null)
        {
            bitmapPool.getOriginal().recycle();
            bitmapPool.getScaled().recycle();
        }

        return super.loadImage(params);
    }

    /**
     * Decodes only the header through inJustDecodeBounds. BitmapFactory leaves outWidth and
     * outHeight at -1 when it cannot read the image, so non-negative values mean the image is
     * decodable. An IOException while opening the stream also returns false.
     */
    public static boolean canDecode(Context context, Uri parsedUri)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapHelper.decodeAndClose(openInputStream(context, parsedUri), options);

            return options.outHeight >= 0 && options.outWidth >= 0;
        }
        catch(IOException e)
        {
            return false;
        }
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
        return loadImage((Void[])params);
    }

    public static boolean isSdkSupported()
    {
        // API level 19 is the first with Bitmap.reconfigure, which this class relies on.
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * Sets transformEnabled to false on every call, whatever the argument. loadImage then keeps
     * the decoded bitmap without orientation, rotation or scaling.
     */
    public final void disableTransform(boolean disable)
    {
        this.transformEnabled = false;
    }

    public ReusableLoadImageTask(Uri imageUri, Context context, Bitmap finalBitmap, Bitmap tempBitmap)
    {
        super(imageUri, context, false);

        this.decodedBitmap = finalBitmap;
        this.transformBitmap = tempBitmap;
    }

    /**
     * Decodes into the holder's original bitmap and uses its scaled bitmap as the scratch buffer.
     */
    public ReusableLoadImageTask(Uri imageUri, Context context, ReusableBitmapHolder bitmapPool)
    {
        super(imageUri, context, true);

        this.bitmapPool = bitmapPool;
        this.decodedBitmap = bitmapPool.getOriginal();
        this.transformBitmap = bitmapPool.getScaled();
    }
}
