/*
 * Loads the image at uri into two existing bitmaps instead of allocating new ones.
 * decodeAndPrepare checks the header, then decodes through BitmapHelper.loadBitmap into
 * sourceBitmap with targetBitmap as a second buffer. It then gives targetBitmap the source's size
 * and publishes both in a LoadResult. On any decode failure it reports the error and falls back to
 * the parent CreateTattooLoadTask path.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.Log;

import org.acra.ACRA;

public final class ReusableCreateTattooLoadTask extends CreateTattooLoadTask
{
    private Bitmap sourceBitmap;
    private Bitmap targetBitmap;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected final Object doInBackground(Object[] params)
    {
        // Sends the task's background work to the reusing decode path below.
        return decodeAndPrepare((Void[])params);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected final Void decodeAndPrepare(Void... params)
    {
        // Reads only the image bounds, so an unreadable file gives an error result before either
        // buffer is written.
        if(!ReusableLoadImageTask.canDecode(context, uri))
        {
            result = new TaskResult(true, false, "Error while decoding bitmap");
            return null;
        }

        Bitmap scaledBitmap;

        try
        {
            BitmapHelper.loadBitmap(context, uri, sourceBitmap, targetBitmap);

            // Gives targetBitmap the decoded source's width, height and config without
            // reallocating; its allocation must be large enough for that size.
            targetBitmap.reconfigure(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
        }
        catch(Exception e)
        {
            // The failure is reported without crashing, and the parent's allocating decode then
            // runs with the same params, so the caller still gets a result.
            ACRA.getErrorReporter().handleSilentException(e);
            Log.e("ReusableCreateTattooLoadTask", "reusableLoading failed", e);

            return super.decodeAndPrepare(params);
        }

        scaledBitmap = targetBitmap;

        result = new TaskResult(true, true, null);
        // scaledBitmap is the same object as targetBitmap, so both reused buffers travel in the
        // result.
        result.setData(new CreateTattooLoadTask.LoadResult(sourceBitmap, scaledBitmap, uri, false));

        return null;
    }

    public ReusableCreateTattooLoadTask(Context context, Uri uri, Bitmap sourceBitmap, Bitmap targetBitmap)
    {
        super(context, uri);

        this.sourceBitmap = sourceBitmap;
        this.targetBitmap = targetBitmap;
    }
}
