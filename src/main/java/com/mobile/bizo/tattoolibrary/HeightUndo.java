/*
 * Undo entry for one height float, written as "height=<value>" and sent to the view's tattoo
 * height when applied.
 */
package com.mobile.bizo.tattoolibrary;

import com.mobile.bizo.memePhoto.R;

public final class HeightUndo extends UndoAction {    
    private float height;

    public HeightUndo(float height) {
        this.height = height;
    }
    
    public HeightUndo(String savedInstance) {
        // Throws IllegalArgumentException for a wrong prefix and NumberFormatException for a
        // non-numeric value, e.g. "height=abc".
        height = Float.parseFloat(extractValue(savedInstance));
    }
    
    @Override
    protected final String serializeValue() {
        return String.valueOf(height);
    }

    protected final String getPropertyName() {
        return "height";
    }

    public final int getUndoLabelRes() {
        return R.string.effect_undo_height;
    }

    @Override
    public final void applyTo(EffectView view) {
        view.setTattooHeight(height);        
    }

}
