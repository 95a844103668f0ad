/*
 * Converts View visibility and ActivityInfo screen orientation constants into their names as
 * strings, returning UNKNOWN for any value not matched.
 */
package com.privito.sdk.mraid;

import android.content.pm.ActivityInfo;
import android.view.View;

public final class ViewUtils {

    private ViewUtils() {}

    /**
     * Example: View.GONE gives "GONE"; a combined or unlisted value gives "UNKNOWN".
     */
    public static String getVisibilityString(int visibility) {
        String str;
        switch (visibility) {
            case View.INVISIBLE:
                str = "INVISIBLE";
                break;
            case View.GONE:
                str = "GONE";
                break;
            case View.VISIBLE:
                str = "VISIBLE";
                break;
            default:
                str = "UNKNOWN";
                break;
        }
        return str;
    }

    /**
     * Only landscape, portrait and unspecified are named; sensor and reverse orientations fall to
     * UNKNOWN.
     */
    public static String getOrientationString(int orientation) {
        String str;
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                str = "LANDSCAPE";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                str = "PORTRAIT";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                str = "UNSPECIFIED";
                break;
            default:
                str = "UNKNOWN";
                break;
        }
        return str;
    }

}
