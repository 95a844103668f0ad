/*
 * Test activity that lets Robolectric create the library's managed dialogs.
 */
package com.mobile.bizo.common;

import android.app.Dialog;

import com.mobile.bizo.ads.AdsWindowActivity;

/** The library's activity chain as the app's main activity gets it, with nothing overridden. */
public class TestLibraryActivity extends AdsWindowActivity {

    private boolean creatingDialog;

    /**
     * Robolectric's showDialog calls onCreateDialog(int) where Android calls
     * onCreateDialog(int, Bundle), which the library overrides: pass it on.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Guards re-entry: if onCreateDialog(id, null) calls back into this method, the inner call
        // returns null instead of recursing without end.
        if (creatingDialog) {
            return null;
        }
        creatingDialog = true;
        try {
            return onCreateDialog(id, null);
        } finally {
            creatingDialog = false;
        }
    }
}
