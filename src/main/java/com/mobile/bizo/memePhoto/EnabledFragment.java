/*
 * Settings screen whose only change is to turn on the other category.
 */
package com.mobile.bizo.memePhoto;

import com.mobile.bizo.tattoolibrary.SettingsFragment;

public final class EnabledFragment extends SettingsFragment {
    @Override
    protected final boolean showOtherCategory() {
        return true;
    }
}
