/*
 * Chooses one media file by scoring each supported file and keeping the lowest score. The screen
 * size is read once in the constructor, so a picker keeps the dimensions it was created with. pick
 * ignores files with other MIME types, a null type included, and returns null when no file passes.
 */
package com.privito.sdk.vast.domain;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import java.util.Collection;

/**
 * Picks the video file to play: one the platform plays (MP4, 3GPP, WebM), progressive before
 * streaming, then the one whose size is closest to the screen's.
 */
public class MediaPicker {

    private static final String[] SUPPORTED_TYPES = {"video/mp4", "video/3gpp", "video/webm"};

    private final int screenWidth;
    private final int screenHeight;

    public MediaPicker(@NonNull Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Long side and short side, so the stored values are the same in portrait and landscape.
        screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    @Nullable
    MediaFile pick(@NonNull Collection<MediaFile> mediaFiles) {
        MediaFile best = null;
        long bestScore = Long.MAX_VALUE;
        for (MediaFile mediaFile : mediaFiles) {
            if (!isSupported(mediaFile.type)) {
                continue;
            }
            // Area distance in long arithmetic. Example on a 1920x1080 screen: a 1280x720 file
            // scores |921600 - 2073600| = 1152000.
            long score = Math.abs((long) mediaFile.width * mediaFile.height - (long) screenWidth * screenHeight);
            if (mediaFile.delivery != MediaFile.DeliveryType.PROGRESSIVE) {
                // A file whose delivery is not PROGRESSIVE, a null delivery included, gets
                // Integer.MAX_VALUE added. It wins only if every progressive file is further off
                // than that, and the strict < keeps the earlier file on a tie.
                score += Integer.MAX_VALUE;
            }
            if (score < bestScore) {
                bestScore = score;
                best = mediaFile;
            }
        }
        return best;
    }

    private static boolean isSupported(String type) {
        for (String supported : SUPPORTED_TYPES) {
            if (supported.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }
}
