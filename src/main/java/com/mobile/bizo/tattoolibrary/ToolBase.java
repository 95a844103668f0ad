package com.mobile.bizo.tattoolibrary;

/**
 * Tools are fragments that the host cleans up with cleanOnExit and deactivates with end.
 */
public abstract class ToolBase extends AdFragment {
    public abstract void cleanOnExit();
    public abstract void end();
}
