/*
 * Base for undo entries: each subclass names its property and serializes its value, and
 * toSavedString joins them as name=value for storage.
 */
package com.mobile.bizo.tattoolibrary;

public abstract class UndoAction {

    public final String toSavedString() {
        return getPropertyName() + "=" + serializeValue();
    }

    /**
     * @return <b>null</b> when no value
     */
    protected abstract String serializeValue();

    protected abstract String getPropertyName();

    public abstract int getUndoLabelRes();
    
    protected final String extractValue(String savedInstance) {
        if(!savedInstance.startsWith(getPropertyName()+"="))
            throw new IllegalArgumentException("Wrong savedInstance");
        // Limit 2 keeps any further '=' inside the value.
        return savedInstance.split("=",2)[1];
    }
    
    public abstract void applyTo(EffectView view);
}
