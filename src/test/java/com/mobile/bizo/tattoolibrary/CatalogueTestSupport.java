/*
 * Shared helpers for the catalogue tests. launch() clears ContentCounter's static unlock cache,
 * resolves the app's MAIN/LAUNCHER activity, builds it through setup and idles the main looper. It
 * keeps the controller in a static field so tests can pause and resume that last launch. The
 * remaining helpers idle the looper, give a view a fixed layout, and gather visible texts from
 * views or showing dialogs.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobile.bizo.memePhoto.TattooMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

/** Starts the launcher for the catalogue tests. */
final class CatalogueTestSupport {

    /** The manifest's MAIN/LAUNCHER activity, resumed; ContentCounter's unlock cache starts empty. */
    /** The controller of the last launch. */
    static org.robolectric.android.controller.ActivityController<? extends TattooMainActivity> controller;

    static TattooMainActivity launch() throws Exception {
        // The private static cache survives between tests in one JVM, so it is set to null before
        // the activity is built; otherwise earlier unlocks would leak in.
        Field unlocked = ContentCounter.class.getDeclaredField("unlockedTattooIds");
        unlocked.setAccessible(true);
        unlocked.set(null, null);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class is looked up from the manifest rather than named here. asSubclass
        // fails if it is not a TattooMainActivity.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0).activityInfo.name;
        // setup() takes the activity through create, start and resume before it is returned.
        controller = Robolectric.buildActivity(Class.forName(name).asSubclass(TattooMainActivity.class), main).setup();
        TattooMainActivity activity = controller.get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs main-looper tasks that fall due within one second of the looper's clock.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Lays the grid out on a screen-sized area so that it binds its rows. */
    static void layout(View view) {
        // Both dimensions are EXACTLY, so the view takes precisely 480 by 100 pixels whatever it
        // asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 100);
    }

    /** The texts of the dialogs on screen. */
    static String shownDialogTexts() {
        StringBuilder all = new StringBuilder();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // The shown list can hold dialogs that have since been dismissed, so only those still
            // showing are read.
            if (dialog.isShowing()) {
                collect(dialog.getWindow().getDecorView(), all);
            }
        }
        return all.toString();
    }

    static String texts(View view) {
        StringBuilder all = new StringBuilder();
        collect(view, all);
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        // Only the TextView's own visibility is checked, so text inside a GONE parent is still
        // collected. Buttons are TextViews and add their labels too.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), all);
            }
        }
    }

    /**
     * Only static helpers, so no instances.
     */
    private CatalogueTestSupport() {
    }
}
