/*
 * Undo entry that stores a multiplicative and an additive color as ints. It writes them as
 * "color=mul,add" and hands both to the view when the entry is applied.
 */
package com.mobile.bizo.tattoolibrary;

import com.mobile.bizo.memePhoto.R;

public final class ColorUndo extends UndoAction {
    private int mulColor;
    private int addColor;

    public ColorUndo(int mulColor, int addColor) {
        this.mulColor = mulColor;
        this.addColor = addColor;
    }

    public ColorUndo(String savedInstance) {
        // Split limit 2 yields at most two parts. Input without a comma leaves one element, so
        // reading values[1] throws.
        String[] values = extractValue(savedInstance).split(",", 2);
        mulColor = Integer.parseInt(values[0].trim());
        addColor = Integer.parseInt(values[1].trim());
    }

    @Override
    protected final String serializeValue() {
        return String.valueOf(mulColor) + "," + String.valueOf(addColor);
    }

    @Override
    protected final String getPropertyName() {
        return "color";
    }

    @Override
    public final int getUndoLabelRes() {
        return R.string.effect_undo_color;
    }

    @Override
    public final void applyTo(EffectView view) {
        view.setTattooPosition(mulColor, addColor);
    }
}
