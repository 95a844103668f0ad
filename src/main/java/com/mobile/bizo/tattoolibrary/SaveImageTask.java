package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import com.mobile.bizo.memePhoto.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Task responsible for saving image as JPEG; the image is rendered with
 * tattoos, a thumbnail is generated and the file is added to gallery
 */
public final class SaveImageTask extends AsyncLoadTask {
    private BitmapInfo bitmapInfo;
    private List<TattooPicture> effects;
    private ScaledBitmapPair transformer;
    private EffectFilter filter;
    private WatermarkLabel progressListener;
    private Point thumbSize;

    /**
     * Constructor of SaveImageTask
     *
     * @param context     Context of activity this task is invoked from
     * @param info        Information about bitmap loaded into editor
     * @param tattoos     List which contains all tattoos to be rendered as final
     * @param transformer Picks best scaled bitmap
     * @param filter      Filter with which edited image should be rendered
     * @param thumbSize   Max image size to be used for thumbnail creation
     */
    public SaveImageTask(Context context, BitmapInfo info, List<TattooPicture> tattoos, ScaledBitmapPair transformer, EffectFilter filter, Point thumbSize) {
        super(context, context.getString(R.string.save_wait));
        this.bitmapInfo = info;
        this.effects = tattoos;
        this.transformer = transformer;
        this.filter = filter;
        this.thumbSize = thumbSize;
    }

    public final void setProgressListener(WatermarkLabel progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Saves bitmap to filesystem
     *
     * @param context      Bitmap context
     * @param bitmap       Bitmap which should be saved
     * @param file         Destination file
     * @param format       Bitmap format
     * @param addToGallery Should bitmap be added to gallery
     * @throws IOException If file could not be opened or written
     */
    public static void saveBitmap(Context context, Bitmap bitmap, File file, Bitmap.CompressFormat format, boolean addToGallery) throws IOException {
        // If the FileOutputStream cannot be opened, stream stays null. The close in finally then
        // throws, but that is swallowed, so the original IOException still reaches the caller.
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(file);

            // Quality 100 is the highest setting; PNG ignores the quality value.
            bitmap.compress(format, 100, stream);
            stream.flush();

            if (addToGallery) {
                // Readable by all users, so the media scanner and gallery can read the file.
                file.setReadable(true, false);

                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(file.getAbsoluteFile()));
                context.sendBroadcast(mediaScanIntent);
            }
        } finally {
            try {
                stream.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Doing all work here
     *
     * @param args No arguments
     */
    @Override
    protected final Object doInBackground(Object[] args) {
        // Steps: rotate a copy into tempBuffer, render the tattoos, make a thumbnail, save.
        // savedBitmap is always rotated back afterwards, whether the save succeeded or failed.
        Bitmap savedBitmap = bitmapInfo.getBitmap();

        // buffer with swapped dimensions, holds the rotated image
        Bitmap tempBuffer = transformer.pick(savedBitmap.getHeight(), savedBitmap.getWidth(), savedBitmap);

        boolean isRotated = false;
        Bitmap scaledBitmap = null;
        try {
            String savingBitmapMessage = context.getString(R.string.save_wait);
            this.message = savingBitmapMessage;
            publishProgress(new Void[]{null});

            RotateBitmapTask.rotateBitmap(savedBitmap, tempBuffer, RotateBitmapTask.RotationAngle.ANGLE_90);

            // Set only after the rotation succeeds, so the finally block restores from tempBuffer
            // only when it holds a valid copy.
            isRotated = true;

            EffectView.renderEffect(savedBitmap, savedBitmap, bitmapInfo.getMatrix(), effects, filter, progressListener);
            scaledBitmap = createThumbnail(savedBitmap);

            Bitmap.CompressFormat type = Bitmap.CompressFormat.JPEG;

            this.result = saveToStorage(savedBitmap, type, scaledBitmap);

            // A null result means every storage location was null or failed to write.
            if (this.result == null) {
                throw new Exception("Image could not be saved anywhere");
            }
        } catch (Throwable e) {

            Log.e("SaveImageTask", "Exception while saving", e);

            // No result will carry the thumbnail on failure, so it is recycled here.
            if (scaledBitmap != null) {
                scaledBitmap.recycle();
            }

            TattooLibraryApp app = (TattooLibraryApp) context.getApplicationContext();
            app.getLogger().log(e);

            this.result = new TaskResult(true, false, context.getString(R.string.save_error));
            this.result.setData(new SaveException(e));
        } finally {
            // rotate bitmap back if it was rotated
            if (isRotated) {
                // ANGLE_270 undoes ANGLE_90 (90 + 270 = 360), giving savedBitmap its original
                // orientation back.
                RotateBitmapTask.rotateBitmap(tempBuffer, savedBitmap, RotateBitmapTask.RotationAngle.ANGLE_270);
            }
        }
        return null;
    }

    @Override
    protected final void onProgressUpdate(Object[] values) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    /**
     * Saves image to the first storage location that accepts it
     *
     * @param bitmap    Image to be saved
     * @param format    Image file format
     * @param thumbnail Thumbnail to be attached to result
     */
    private TaskResult saveToStorage(Bitmap bitmap, Bitmap.CompressFormat format, Bitmap thumbnail) {
        // Only PNG gets ".png"; every other format is named ".jpg".
        String ext = (format == Bitmap.CompressFormat.PNG) ? ".png" : ".jpg";

        File targetFile = null;

        // Locations are tried in this order. Null entries are skipped, the first successful save
        // wins, and a partly written file is deleted before the next try.
        File files[] = new File[] { ContentCounter.getPhotoFile(context, ext), ContentCounter.getPicturesFile(context, ext), ContentCounter.getPrivateFile(context, ext) };

        for (int i = 0; i < files.length; i++) {
            if (files[i] != null) {
                targetFile = files[i];

                try {
                    saveBitmap(context, bitmap, targetFile, format, true);

                    TaskResult tempResult = new TaskResult(true, true, null);
                    SavedImage imageHolder = new SavedImage(targetFile, thumbnail);
                    tempResult.setData(imageHolder);

                    return tempResult;
                } catch (IOException e) {
                    targetFile.delete();
                }
            }
        }
        return null;
    }

    /**
     * Creates thumbnail with best size defined in thumbSize
     *
     * @param srcBitmap source bitmap from which thumbnail is created
     */
    private Bitmap createThumbnail(Bitmap srcBitmap) {
        Bitmap result = null;
        try {
            Point thumbnailSize = new Point(srcBitmap.getWidth(), srcBitmap.getHeight());
            if (thumbnailSize.x > thumbSize.x || thumbnailSize.y > thumbSize.y) {
                // For a 2000x1000 image with a 500x500 limit, ratio = max(4, 2) = 4, which gives
                // 500x250. Images already inside the limit keep their size.
                float ratio = Math.max(thumbnailSize.x * 1.0f / thumbSize.x, thumbnailSize.y * 1.0f / thumbSize.y);
                thumbnailSize.set((int) (thumbnailSize.x / ratio), (int) (thumbnailSize.y / ratio));
            }
            result = Bitmap.createScaledBitmap(srcBitmap, thumbnailSize.x, thumbnailSize.y, false);
            // createScaledBitmap can return the source itself when the size is unchanged. Copying
            // means recycling the thumbnail never recycles the image being saved.
            if (result == srcBitmap) {
                result = srcBitmap.copy(srcBitmap.getConfig(), false);
            }
        } catch (Exception e) {
            Log.e("SaveImageTask", "Exception while creating thumb", e);
            // A failed thumbnail gives null, and the save continues without one.
            result = null;
        }
        return result;
    }

    // //////////
    // Helper Classes
    // //////////

    /**
     * Helper object to hold image file and thumbnail bitmaps
     */
    public final class SavedImage {
        public final File file;
        public final Bitmap thumbnail;

        public SavedImage(File file, Bitmap bitmap) {
            this.file = file;
            this.thumbnail = bitmap;
        }
    }

    /**
     * Exception for save error
     */
    public class SaveException extends Exception {
        private static final long serialVersionUID = 1L;

        public SaveException(Throwable cause) {
            super(cause);
        }

    }

}
