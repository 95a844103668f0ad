/*
 * Holds a process-wide minimum visible percentage, starting at 50, which can be swapped for
 * another instance. Each instance clamps its percentage to the range 0 to 100.
 */
package com.privito.sdk.vast.widget.tracking;

import android.support.annotation.Keep;

import java.lang.reflect.Field;

@Keep
public class VastVisibilityOptions {
    private static VastVisibilityOptions vastVisibilityOptions = new VastVisibilityOptions(50);

    private static final int MAX_PERCENTAGE_VIEWED = 100;
    private static final int MIN_PERCENTAGE_VIEWED = 0;

    private static final int DEFAULT_PERCENTAGE_VIEWED = 50;
    public final int minVisiblePercent;

    /**
     * Clamps the input so that 150 becomes 100, -5 becomes 0 and 70 stays 70.
     */
    public VastVisibilityOptions(final int minVisiblePercent) {
        if (minVisiblePercent >= MAX_PERCENTAGE_VIEWED) {
            this.minVisiblePercent = MAX_PERCENTAGE_VIEWED;
        } else {
            this.minVisiblePercent = (minVisiblePercent <= MIN_PERCENTAGE_VIEWED) ? MIN_PERCENTAGE_VIEWED : minVisiblePercent;
        }
    }

    public static void set(VastVisibilityOptions vastVisibilityOptions) throws IllegalAccessException, NoSuchFieldException {
        // The field is looked up by name, so renaming it makes this throw NoSuchFieldException.
        Field field = VastVisibilityOptions.class.getDeclaredField("vastVisibilityOptions");
        field.setAccessible(true);
        field.set(null, vastVisibilityOptions);
    }

    public static VastVisibilityOptions getVastVisibilityOptions() {
        return vastVisibilityOptions;
    }
}
