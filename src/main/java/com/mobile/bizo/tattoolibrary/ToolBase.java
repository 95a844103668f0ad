package com.mobile.bizo.tattoolibrary;

/**
 * Tools are fragments that the host activates with begin and deactivates with end.
 */
public abstract class ToolBase extends AdFragment {
    public abstract void begin();
    public abstract void end();
}
