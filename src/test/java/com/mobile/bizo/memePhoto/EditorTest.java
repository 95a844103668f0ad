/*
 * Drives the tattoo app's main screen end to end against all StubServer parts. It picks Start and
 * the gallery source, returns a generated JPEG as the pick result, dismisses whichever ad shows
 * and waits for background loading. Tests then check the editor fragment and the kept photo copy,
 * saving with the share fragment, the chooser's paid dialog and added layer, and an analytics hit
 * value. Static helpers stand in for framework steps Robolectric skips: the managed-dialog path,
 * resolvable gallery intents, and a fixed wait loop mixing real sleep with looper idling.
 */
package com.mobile.bizo.memePhoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobile.bizo.tattoolibrary.AbstractPicture;
import com.mobile.bizo.tattoolibrary.Consts;
import com.mobile.bizo.tattoolibrary.TattooChooserDialogFragment;
import com.mobile.bizo.tattoolibrary.ContentCounter;
import com.mobile.bizo.tattoolibrary.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.privito.sdk.mraid.MraidActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

/** A photo from the gallery opens in the editor. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private StubServer server;
    private ActivityController<? extends Activity> controller;
    private TattooMainActivity activity;

    @Before
    public void start() throws Exception {
        // startAll brings up every server part. LauncherTest.launch returns the controller of the
        // activity it starts, which the tests cast to TattooMainActivity.
        server = StubServer.startAll();
        controller = LauncherTest.launch();
        activity = (TattooMainActivity) controller.get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static Uri photo(Activity activity, int width, int height) throws Exception {
        // Writes a solid-colour bitmap of the given size to picked.jpg in the cache dir as a JPEG
        // at quality 90, overwriting any earlier one. The returned file Uri is the pick result.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 170, 140));
        File file = new File(activity.getCacheDir(), "picked.jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return Uri.fromFile(file);
    }

    /** A gallery app on the device, and the system chooser that lists it. */
    static void installGallery(Activity activity) {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "org.example.gallery";
        gallery.activityInfo.name = "org.example.gallery.PickActivity";
        gallery.activityInfo.applicationInfo = new ApplicationInfo();
        gallery.activityInfo.applicationInfo.packageName = "org.example.gallery";
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pick.setType("image/*");
        // Registered for both the image ACTION_PICK intent and a bare ACTION_CHOOSER intent, so
        // the pick resolves whether or not the app wraps it in a chooser.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), gallery);
    }

    /**
     * Robolectric's showDialog(id, args) asks only onCreateDialog(id), which the app doesn't
     * override; this does what Android's does, through onCreateDialog(id, args).
     */
    static Dialog showManagedDialog(Activity activity, int id) {
        // One Bundle serves both the create and the prepare call, as Android passes the same args
        // to both. create() runs before onPrepareDialog so the views exist when it fills them.
        Bundle args = new Bundle();
        Dialog dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
                ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
        dialog.create();
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        dialog.show();
        // Idling runs anything the dialog posted when it was shown.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    static void runTasks() throws Exception {
        // Fifty rounds of 100 ms real sleep plus 100 ms of looper time, about five seconds each
        // way. This lets worker threads finish and their posts to the main looper run. There is no
        // condition, so slower work surfaces only as failed asserts later.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Start, Gallery, a 640x480 photo from the gallery app, any house ad closed. */
    private void openPhotoFromGallery() throws Exception {
        installGallery(activity);
        activity.findViewById(R.id.menu_start).performClick();
        ShadowLooper.idleMainLooper();
        // The source chooser is a DialogFragment tagged PHOTO_SOURCE. Item 0 is expected to be the
        // gallery, whose click starts the pick for a result.
        AlertDialog sources = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PHOTO_SOURCE")).getDialog();
        shadowOf(sources).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(pick);
        // Stopping before the result is delivered and restarting afterwards follows the lifecycle
        // of leaving for the gallery and coming back.
        controller.pause().stop();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo(activity, 640, 480)));
        controller.restart().start().resume();
        // When an ad is due (the interstitial, else the house ad), it shows before the photo
        // loads, and closing it starts the load.
        Intent interstitial = shadowOf(activity).getNextStartedActivity();
        if (interstitial != null) {
            // The interstitial ad: the user leaves it with Back.
            Activity ad = Robolectric.buildActivity(MraidActivity.class, interstitial).setup().get();
            ad.onBackPressed();
            ShadowLooper.idleMainLooper();
        }
        // A managed ad dialog is only recorded by id, so showManagedDialog builds and shows it,
        // which lets the test dismiss it.
        Integer adDialog = shadowOf(activity).getLastShownDialogId();
        if (adDialog != null) {
            Dialog ad = showManagedDialog(activity, adDialog);
            assertTrue(ad.isShowing());
            ad.dismiss();
        }
        // Waits for the photo load that starts once no ad is left open.
        runTasks();
    }

    @Test
    public void galleryPhotoOpensInTheEditor() throws Exception {
        openPhotoFromGallery();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("EFFECT") instanceof FilterEffectFragment);
        // The photo was loaded (Robolectric's bitmaps ignore inBitmap, so its pixels aren't
        // compared) and a copy kept for reloads.
        assertNotNull(MainActivity.getBaseBitmapInfo().getBitmap());
        // The base bitmap's Uri points at the kept copy, not at picked.jpg.
        assertEquals(Uri.fromFile(Consts.getPhotoCopyFile(activity)), MainActivity.getBaseBitmapInfo().getUri());
        assertTrue(Consts.getPhotoCopyFile(activity).length() > 0);
    }

    @Test
    public void saveWritesThePhotoAndOffersSharing() throws Exception {
        openPhotoFromGallery();
        // No files exist before sharing, so the single file afterwards was written by
        // effect_share.
        assertTrue(ContentCounter.getAllFiles(activity).isEmpty());
        activity.findViewById(R.id.effect_share).performClick();
        runTasks();
        List<File> saved = ContentCounter.getAllFiles(activity);
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).length() > 0);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SHARE") instanceof ApplicationBannerFragment);
    }

    /** Binds the chooser grid's cell of the named tattoo and taps it. */
    private void tapTattoo(RecyclerView grid, String name) {
        RecyclerView.Adapter adapter = grid.getAdapter();
        // visibleItems is read by reflection as the list the grid shows; items that aren't
        // pictures are skipped.
        List<?> items = ReflectionHelpers.getField(adapter, "visibleItems");
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof AbstractPicture && name.equals(((AbstractPicture) items.get(i)).getName())) {
                // Creating and binding a holder by hand gives a clickable cell without laying out
                // the grid. Only the matching position is bound.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                holder.itemView.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Lists all items in the error, so a renamed or missing tattoo is easy to spot.
        throw new AssertionError("no tattoo " + name + " in " + items);
    }

    @Test
    public void chooserAddsAFreeTattooAndOffersTheProOnesForSale() throws Exception {
        openPhotoFromGallery();
        // Layer count before any tap, compared after each tap.
        int layers = MainActivity.getTattoos().size();
        activity.findViewById(R.id.effect_add).performClick();
        ShadowLooper.idleMainLooper();
        Fragment chooser = activity.getSupportFragmentManager().findFragmentByTag("TATTOO_CHOOSER");
        assertTrue(chooser instanceof TattooChooserDialogFragment);
        RecyclerView grid = (RecyclerView) chooser.getView().findViewById(R.id.tattooChooser_grid);

        tapTattoo(grid, "dragon");
        // The dragon tap only records dialog 100002 and adds no layer, so the dialog is built here
        // to check its buy message.
        assertEquals(Integer.valueOf(100002), shadowOf(activity).getLastShownDialogId());
        Dialog buy = showManagedDialog(activity, 100002);
        assertTrue(texts(buy).contains(activity.getString(R.string.pics_buy_dialog_message_buy)));
        buy.dismiss();
        assertEquals(layers, MainActivity.getTattoos().size());

        // The star is added after background loading, so the layer count grows by one and the last
        // layer is named star.
        tapTattoo(grid, "star");
        runTasks();
        assertEquals(layers + 1, MainActivity.getTattoos().size());
        assertEquals("star", MainActivity.getTattoos().getLast().getName());
    }

    @Test
    public void analyticsEventsCarryTheValueTheyAreSentWith() throws Exception {
        // The Long 7 is expected as the string "7" under the "ev" key of the last hit the tracker
        // recorded.
        MainActivity.sendAnalyticsEvent(activity, "Usage", "Session", "DeleteTattoo", 7L);
        List<java.util.Map<String, String>> hits = ((TattooApp) activity.getApplication()).getAnalyticsTracker().getSentHits();
        assertEquals("7", hits.get(hits.size() - 1).get("ev"));
    }

    /**
     * Gathers the text of every TextView under the dialog's decor view, one per line, so a message
     * can be found with contains wherever it sits in the layout.
     */
    private static String texts(Dialog dialog) {
        StringBuilder all = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), all);
        return all.toString();
    }

    /**
     * Recursive depth-first walk in child order, with each parent's text before its children's.
     */
    private static void collect(View view, StringBuilder all) {
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), all);
            }
        }
    }
}
