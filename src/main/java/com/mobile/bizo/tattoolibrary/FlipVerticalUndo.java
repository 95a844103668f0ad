/*
 * Valueless undo entry, saved as "flipVertical=", that calls the view's vertical flip when
 * applied. Restoring needs no parsing, so TattooPropertyManager builds it with the no-argument
 * constructor.
 */
package com.mobile.bizo.tattoolibrary;

import com.mobile.bizo.memePhoto.R;

public final class FlipVerticalUndo extends UndoAction {    
    
    @Override
    protected final String serializeValue() {
        return "";
    }

    protected final String getPropertyName() {
        return "flipVertical";
    }

    public final int getUndoLabelRes() {
        return R.string.effect_undo_verflip;
    }

    @Override
    public final void applyTo(EffectView view) {
        view.flipVertical();
    }

}
