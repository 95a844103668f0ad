/*
 * Copies the display fields of a picked Icon into public fields for the player, leaving out its
 * program, duration and tracking URLs; the package-private constructor means only this package
 * creates one.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The icon shown over the video: when (offset, ms), its size (dp), markup and click target.
 */
public class IconModel {

    @Nullable
    public final Integer offset;
    @Nullable
    public final String clickThroughUrl;
    public final int width;
    public final int height;
    @NonNull
    public final String html;

    IconModel(@NonNull Icon icon) {
        offset = icon.offset;
        clickThroughUrl = icon.clickThrough;
        width = icon.width;
        height = icon.height;
        html = icon.content.html;
    }
}
