/*
 * Undo entry holding one contrast float. It is saved as "contrast=<value>" via String.valueOf and
 * parsed back with Float.parseFloat before being pushed to the view's tattoo contrast.
 */
package com.mobile.bizo.tattoolibrary;

import com.mobile.bizo.memePhoto.R;

public final class ContrastUndo extends UndoAction {
    private float contrast;

    public ContrastUndo(float conttrast) {
        this.contrast = conttrast;
    }

    public ContrastUndo(String savedInstance) {
        // A string not starting with "contrast=" makes extractValue throw
        // IllegalArgumentException.
        contrast = Float.parseFloat(extractValue(savedInstance));
    }

    @Override
    protected final String serializeValue() {
        return String.valueOf(contrast);
    }

    @Override
    protected final String getPropertyName() {
        return "contrast";
    }

    @Override
    public final int getUndoLabelRes() {
        return R.string.effect_undo_contrast;
    }

    @Override
    public final void applyTo(EffectView view) {
        view.setTattooContrast(contrast);
    }
}
