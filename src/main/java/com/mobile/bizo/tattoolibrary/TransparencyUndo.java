/*
 * Undo entry holding a transparency float, saved as "transparency=<value>" and reapplied to the
 * view's tattoo transparency.
 */
package com.mobile.bizo.tattoolibrary;

import com.mobile.bizo.memePhoto.R;

public final class TransparencyUndo extends UndoAction {
    private float transparency;

    public TransparencyUndo(float transparency) {
        this.transparency = transparency;
    }

    public TransparencyUndo(String savedInstance) {
        // A wrong prefix throws IllegalArgumentException; a non-numeric value throws
        // NumberFormatException.
        transparency = Float.parseFloat(extractValue(savedInstance));
    }

    @Override
    protected final String serializeValue() {
        // String.valueOf gives text that Float.parseFloat reads back to the same float, e.g. 0.8.
        return String.valueOf(transparency);
    }

    @Override
    protected final String getPropertyName() {
        return "transparency";
    }

    @Override
    public final int getUndoLabelRes() {
        return R.string.effect_undo_transparency;
    }

    @Override
    public final void applyTo(EffectView view) {
        view.setTattooTransparency(transparency);
    }
}
