/*
 * Implements Icon.Picker with one linear scan: the first icon whose program matches ignoring case
 * wins, an icon without a program never matches, and an empty list gives null.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Picks the AdChoices icon when there is one, else the first icon.
 */
public class IconPicker implements Icon.Picker {

    @Nullable
    @Override
    public Icon pick(@NonNull List<Icon> icons) {
        for (Icon icon : icons) {
            if ("AdChoices".equalsIgnoreCase(icon.program)) {
                return icon;
            }
        }
        return icons.isEmpty() ? null : icons.get(0);
    }
}
