/*
 * Undo entry for one width float, saved as "width=<value>" and sent to the view's tattoo width
 * when applied.
 */
package com.mobile.bizo.tattoolibrary;

import com.mobile.bizo.memePhoto.R;

public final class WidthUndo extends UndoAction {    
    private float width;

    public WidthUndo(float width) {
        this.width = width;
    }

    public WidthUndo(String savedInstance) {
        // A string whose prefix is not "width=" is rejected by extractValue with
        // IllegalArgumentException.
        this.width = Float.parseFloat(extractValue(savedInstance));
    }
    
    @Override
    protected final String serializeValue() {
        return String.valueOf(width);
    }

    protected final String getPropertyName() {
        return "width";
    }

    public final int getUndoLabelRes() {
        return R.string.effect_undo_width;
    }

    @Override
    public final void applyTo(EffectView view) {
        view.setTattooWidth(width);
    }

}
