/*
 * Valueless undo entry, saved as "flipHorizontal=", that calls the view's horizontal flip when
 * applied.
 */
package com.mobile.bizo.tattoolibrary;

import com.mobile.bizo.memePhoto.R;

public final class FlipHorizontalUndo extends UndoAction {    
    
    @Override
    protected final String serializeValue() {
        // An empty value gives a saved string ending in '='.
        return "";
    }

    protected final String getPropertyName() {
        return "flipHorizontal";
    }

    public final int getUndoLabelRes() {
        return R.string.effect_undo_horflip;
    }

    @Override
    public final void applyTo(EffectView view) {
        view.flipHorizontal();
    }

}
