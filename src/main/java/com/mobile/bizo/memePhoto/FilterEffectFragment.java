/*
 * Effect screen set to a fixed getLogger value of 0.0125 and a tattoo scale of 1.
 */
package com.mobile.bizo.memePhoto;

import com.mobile.bizo.tattoolibrary.EffectFragment;

public final class FilterEffectFragment extends EffectFragment {
    @Override
    protected final float getLogger() {
        return 0.0125f;
    }
    @Override
    protected final float getTattooScale() {
        return 1f;
    }
}
