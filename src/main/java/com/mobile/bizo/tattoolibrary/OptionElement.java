/*
 * An immutable description of one entry in an options list: its position and span, the option it
 * triggers, the layers it applies to, the row layout that shows it, and whether it is enabled.
 * LayoutType pairs each row kind with a numeric id and a layout resource.
 */
package com.mobile.bizo.tattoolibrary;

import com.mobile.bizo.memePhoto.R;

public final class OptionElement {
    public final int position;
    public final int span;
    public final OptionType optionType;
    public final SupportedLayers supportedLayers;
    public final LayoutType layoutType;
    public final boolean enabled;

    public OptionElement(int position, int span, OptionType optionType, SupportedLayers supportedLayers,
                         LayoutType layoutType) {
        // When not given, enabled defaults to false.
        this(position, span, optionType, supportedLayers, layoutType, false);
    }

    public OptionElement(int position, int span, OptionType optionType, SupportedLayers supportedLayers, LayoutType layoutType, boolean enabled) {
        this.position = position;
        this.span = span;
        this.optionType = optionType;
        this.supportedLayers = supportedLayers;
        this.layoutType = layoutType;
        this.enabled = enabled;
    }

    public static enum LayoutType {
        UPPER_ROW(0, R.layout.options_upper_row),
        LOWER_ROW(1, R.layout.options_lower_row),
        SEPARATOR(2, R.layout.options_separator_row);

        /**
         * The typeId values 0, 1 and 2 follow declaration order.
         */
        public final int typeId;
        public final int layoutResId;

        private LayoutType(int typeId, int layoutResId) {
            this.typeId = typeId;
            this.layoutResId = layoutResId;
        }
    }

    public static enum OptionType {
        LAYERS, ADD_TATTOO, OPACITY, HEIGHT, WIDTH, FLIP_HORIZONTAL, FLIP_VERTICAL, COLOR, BLUR, CONTRAST, BRIGHTNESS, SKEW_HORIZONTAL, SKEW_VERTICAL, RESET,
        ROTATE_CW, ROTATE_CCW, SEPARATOR, MENU, RATE, SHARE, FILTERS, CHANGE_BG
    }

    public static enum SupportedLayers {
        TATTOO, PHOTO, BOTH
    }
}
