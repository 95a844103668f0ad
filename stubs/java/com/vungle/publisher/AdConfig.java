/*
 * Stand-in for the Vungle publisher SDK's ad settings (com.vungle.publisher.AdConfig).
 */
package com.vungle.publisher;

public class AdConfig {

    private boolean backButtonImmediatelyEnabled;

    /**
     * Only stored; nothing here ever reads it.
     */
    public void setBackButtonImmediatelyEnabled(boolean enabled) {
        this.backButtonImmediatelyEnabled = enabled;
    }
}
