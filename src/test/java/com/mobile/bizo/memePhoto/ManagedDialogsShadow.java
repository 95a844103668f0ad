/*
 * Makes an activity's showDialog, dismissDialog and removeDialog run the platform Activity code
 * instead of Robolectric's replacement. Each override forwards to the real activity through a
 * reflector whose @Direct methods call the unshadowed implementation.
 */
package com.mobile.bizo.memePhoto;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity builds managed dialogs through onCreateDialog(int) only; the app
 * overrides onCreateDialog(int, Bundle), as Android calls it. This shadow lets Android's own
 * showDialog/dismissDialog run.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
    /**
     * The activity this shadow is attached to; every forwarded call goes to it.
     */
    @RealObject
    private Activity real;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityReflector.class, real).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ActivityReflector.class, real).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ActivityReflector.class, real).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
