/*
 * Undo entry for an erase stroke: it carries no value and saves as "erase=". On apply it removes
 * the current tattoo's last stroke and redraws.
 */
package com.mobile.bizo.tattoolibrary;

import com.mobile.bizo.memePhoto.R;

public final class EraseUndo extends UndoAction {    
    
    @Override
    protected final String serializeValue() {
        return "";
    }

    protected final String getPropertyName() {
        return "erase";
    }

    public final int getUndoLabelRes() {
        return R.string.effect_undo_erase;
    }

    @Override
    public final void applyTo(EffectView view) {
        TattooPicture tattoo = view.getCurrentTattoo();
        // With no tattoo loaded there is nothing to undo.
        if(tattoo != null) {
            tattoo.undoStroke();
            view.invalidate();
        }
    }



}
