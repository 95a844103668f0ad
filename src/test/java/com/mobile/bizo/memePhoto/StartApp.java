/*
 * Runs the app once outside the test suite and reports what the first screen shows. It launches
 * the activity against the local servers, prints every visible non-empty text in the activity's
 * view tree and in each dialog still showing, and then draws the same screen into a bitmap. That
 * bitmap is saved as a PNG. The servers are always stopped in the outer finally, even when the
 * launch or the drawing fails.
 */
package com.mobile.bizo.memePhoto;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.server.StubServer;

/**
 * The start command (README, "Start the program"): starts the stand-in server, runs the app as
 * Android would (the Application, then the MAIN/LAUNCHER activity, resumed, first-run dialogs
 * shown), prints the texts on screen and writes a screenshot to target/start-screen.png. Its name
 * keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.startAll();
        try {
            Activity activity = LauncherTest.launch().get();
            System.out.println("== Screen of " + activity.getClass().getName());
            // printTexts walks the whole decor view; the indent it is given is printed unchanged,
            // so the output is a flat list.
            printTexts(activity.getWindow().getDecorView(), "  ");
            // getShownDialogs also returns dialogs that were dismissed, so isShowing picks out the
            // ones still on screen.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("== Dialog on top");
                    printTexts(dialog.getWindow().getDecorView(), "  ");
                }
            }
            View root = activity.getWindow().getDecorView();
            // The bitmap is as large as the laid-out activity window; dialogs are painted onto
            // this same canvas afterwards.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    // The dialog on top, dimmed behind and centred, as the screen shows it.
                    View window = dialog.getWindow().getDecorView();
                    // A dialog window that was never laid out has zero size, so it is measured
                    // here. Its width is capped at nine tenths of the screen and its height at the
                    // full screen: a root 1080 wide gives an AT_MOST limit of 972.
                    if (window.getWidth() == 0) {
                        window.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
                        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
                    }
                    // Alpha 0x99 (153 of 255, about 60 %) darkens the whole activity image behind
                    // the dialog.
                    canvas.drawColor(0x99000000);
                    canvas.save();
                    // Centres the dialog. For a 1080x1920 root and a 972x600 dialog, the offset is
                    // (54, 660). save and restore keep this offset from shifting the next dialog.
                    canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
                    window.draw(canvas);
                    canvas.restore();
                }
            }
            // The start.screenshot system property overrides the path; a relative path resolves
            // against the working directory.
            File file = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
            OutputStream out = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            System.out.println("== Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first walk. Any view that is not VISIBLE (GONE or INVISIBLE) is skipped along with its
     * whole subtree. A view whose text is empty prints nothing, but its children are still
     * visited.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
