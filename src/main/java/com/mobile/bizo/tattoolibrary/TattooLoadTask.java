/*
 * Loads a tattoo picture's bitmap, lightly blurs it with RenderScript and hands it to the picture,
 * either inside the async task or synchronously through loadTattoo. Decoding first tries to fill a
 * pooled bitmap from MainActivity using the mask bitmap. If that throws, the pooled bitmap goes
 * back to the pool and a downsampled fresh decode is used instead.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.util.Log;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.memePhoto.R;

import java.io.InputStream;

import org.acra.ACRA;

public final class TattooLoadTask extends AsyncLoadTask {
    private AbstractPicture callback;
    /**
     * Blur radius used for every load; blurBitmap skips a radius of 0 or less.
     */
    private static float blurRadius = 1f;
    

    public TattooLoadTask(Context context, AbstractPicture callback) {        
        super(context, context.getString(R.string.loading_wait));
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean fitScreen = TattooLoadTask.decodeTattoo(context,callback, false, true);
        // The second argument carries whether the bitmap loaded, and an error message is set only
        // when it did not.
        result = new TaskResult(true, fitScreen, fitScreen?null:"Error while decoding bitmap");
        result.setData(callback);
        return null;
    }    
    
    public static boolean loadTattoo(Context context, AbstractPicture picture) {
        return decodeTattoo(context,picture, false, true);
    }


    /**
     * @return Whether the bitmap was loaded
     */
    private static boolean decodeTattoo(final Context context, final AbstractPicture picture, boolean thumbnail, boolean fitSmallScreen) {
        // The pooled path runs only when both the pool and the mask bitmap exist.
        if(MainActivity.getTattooMemoryPool() != null && MainActivity.getMaskBitmap() != null) {
            Bitmap bitmap = (Bitmap)MainActivity.getTattooMemoryPool().obtainPoolItem();
            try {
                BitmapHelper.loadBitmap(new BitmapHelper.BitmapStreamObtainer() {
                    @Override
                    public final InputStream openBitmapInputStream() {
                        return picture.openStream(context);
                    }
                }, bitmap, MainActivity.getMaskBitmap());                
                blurBitmap(context, bitmap, blurRadius);
                picture.setBitmap(bitmap, false);
                return true;
            } catch(Exception e) {                
                // Returning the item keeps the pool from losing a bitmap on a failed decode. The
                // error is reported silently and decoding continues below.
                MainActivity.getTattooMemoryPool().recyclePoolItem(bitmap);
                ACRA.getErrorReporter().handleSilentException(e);
                Log.e("TattooLoadTask", "reusableLoading failed", e);
                //fallback to usual loading
            }
        }
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // The first pass reads only the dimensions, to pick a sample size.
        options.inJustDecodeBounds = true;
        BitmapHelper.decodeAndClose(picture.openStream(context), options);
        if (options.outWidth > 0 || options.outHeight > 0) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // The sample size is the smallest power of two whose square covers image area over
            // target area, where the target is the square of 67% of the shorter screen side. E.g.
            // a 1080x1920 screen gives about 523,600 and a 2000x2000 image a ratio of 7.64. Its
            // sqrt is 2.76 and log2 is 1.47, rounded up to 2, so the sample size is 4. Smaller
            // images get 1 via Math.max.
            float maxArea = (float) Math.pow(Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 0.67f, 2);
            options.inSampleSize = Math.max(1, (int) Math.pow(2, Math.ceil(Math.log(Math.sqrt(options.outWidth * options.outHeight / maxArea)) / Math.log(2))));
            Log.i("test", "tattoo width=" + options.outWidth + ", height=" + options.outHeight + ", sampleSize=" + options.inSampleSize);
        }
        // The second pass decodes pixels with the chosen sample size from a newly opened stream.
        options.inJustDecodeBounds = false;
        // Loading bitmap based on options
        Bitmap bitmap = BitmapHelper.decodeAndClose(picture.openStream(context), options);
        blurBitmap(context, bitmap, blurRadius);
        picture.setBitmap(bitmap, true);
        // A null decode still reaches setBitmap; blurBitmap skips null.
        return bitmap != null;        
    }
    
    private static boolean blurBitmap(Context context, Bitmap bitmap, float radius) {
        final String arch = System.getProperty("os.arch");
        // Blur is skipped on ARMv5 and ARMv6 CPUs.
        boolean doBlur = !arch.startsWith("armv6") && !arch.startsWith("armv5");
        if(doBlur && bitmap != null && radius > 0f) {
            RenderScript rs = null;
            try {
                rs = RenderScript.create(context);
                Allocation input = Allocation
                                        .createFromBitmap(rs,
                                                          bitmap,
                                                          Allocation.MipmapControl.MIPMAP_NONE,
                                                          Allocation.USAGE_SCRIPT);
                Allocation output = Allocation.createTyped(rs, input.getType());
                ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                theIntrinsic.setRadius(radius);
                theIntrinsic.setInput(input);
                theIntrinsic.forEach(output);
                // The blurred output is copied back into the same bitmap, so the caller's
                // reference stays valid.
                output.copyTo(bitmap);
                return true;
            } catch(RSRuntimeException e) {                
                Log.e("TattooLoadTask", "Blur failed", e);
            }
            finally {
                // If create threw, rs is null and the resulting exception is swallowed here like
                // any other destroy failure.
                try {
                    rs.destroy();
                } catch (Throwable t) {}
            }
        }
        
        return false;
    }
}
