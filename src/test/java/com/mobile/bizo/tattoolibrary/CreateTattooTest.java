/*
 * Walks the own-tattoo flow end to end on the launched activity. It registers a gallery for
 * ACTION_PICK and opens the chooser, then clicks the custom category's create entry. It picks the
 * gallery from the source list and feeds a PNG back as the pick result while the activity is
 * paused. It waits for the create fragment, sets its threshold and confirms. Finally it checks the
 * new FilePicture in "custom": its position, file name, size and unlock.
 * FoundationTestSupport.waitUntil bridges the asynchronous steps by polling until a condition
 * holds.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.SeekBar;

import com.mobile.bizo.common.FoundationTestSupport;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.memePhoto.TattooMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

/** Own tattoo: the chooser's create entry, a picked photo, the crop and threshold screen, saved into "custom". */
@RunWith(RobolectricTestRunner.class)
public class CreateTattooTest {
    private StubServer server;
    private TattooMainActivity activity;

    @Before
    public void start() throws Exception {
        server = StubServer.startAll();
        activity = CatalogueTestSupport.launch();
    }

    @After
    public void stop() {
        server.stop();
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private File photo() throws Exception {
        // Builds a 160x120 white image with a black 80x60 block from (40,30) to (119,89), giving
        // the crop and threshold screen a clear shape.
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.WHITE);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 40; x < 120; x++) {
            for (int y = 30; y < 90; y++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        File file = new File(activity.getFilesDir(), "drawing.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    @Test
    public void createEntryMakesAnOwnTattooInTheCustomCategory() throws Exception {
        // A gallery app on the device.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        // Registers an activity that answers ACTION_PICK on external images, so the source list
        // gets a gallery entry.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);

        activity.openTattooPicker(null);
        CatalogueTestSupport.idle();
        TattooChooserDialogFragment chooser = (TattooChooserDialogFragment) fragment("TATTOO_CHOOSER");
        // The test relies on visible item 12 being the create entry of the custom category;
        // tattooCategories maps each item to its category.
        TattooCategory custom = chooser.adapter.tattooCategories.get(chooser.adapter.visibleItems.get(12));
        assertEquals("custom", custom.getName());
        // Before saving, the create entry is custom's only loader.
        assertEquals(1, custom.getThumbnailLoaders().size());
        chooser.adapter.tattooListener.onTattooClicked((ThumbnailLoader) chooser.adapter.visibleItems.get(12), custom);
        CatalogueTestSupport.idle();

        // The list of photo sources: the gallery app and the users' photos.
        AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(sources.isShowing());
        assertEquals(2, sources.getListView().getCount());
        // Item 0 is the gallery.
        shadowOf(sources.getListView()).performItemClick(0);
        CatalogueTestSupport.idle();
        // The pick was started for a result, and its intent is reused below to route the result
        // back.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // The gallery hands back a photo; the create screen opens when the activity resumes.
        CatalogueTestSupport.controller.pause();
        // The result is delivered while paused, so it is handled when the controller resumes the
        // activity.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        CatalogueTestSupport.controller.resume();
        // Its view is only read once the fragment exists and is resumed.
        FoundationTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment("CREATE_TATTOO") != null && fragment("CREATE_TATTOO").isResumed();
            }
        });
        CreateTattooFragment create = (CreateTattooFragment) fragment("CREATE_TATTOO");
        CreateTattooView view = (CreateTattooView) create.getView().findViewById(R.id.create_tattoo_view);
        assertNotNull(view.getBaseBitmap());
        ((SeekBar) create.getView().findViewById(R.id.create_tattoo_level)).setProgress(70);

        // Done: saved as a custom PNG, first after the create entry, and the chooser opens there.
        create.getView().findViewById(R.id.create_tattoo_confirm).performClick();
        FoundationTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment("TATTOO_CHOOSER") != null && fragment("CREATE_TATTOO") == null;
            }
        });
        // The count grows from 1 to 2, and index 1 is the slot right after the create entry at 0.
        assertEquals(2, custom.getThumbnailLoaders().size());
        FilePicture saved = (FilePicture) custom.getThumbnailLoaders().get(1);
        // The name is "custom_" followed by eight digits, a "T", six digits and ".png".
        assertTrue(saved.getFile().getName().matches("custom_\\d{8}T\\d{6}\\.png"));
        assertTrue(saved.getFile().length() > 0);
        // A saved custom picture counts as unlocked.
        assertTrue(activity.isPictureUnlocked(saved, custom));
    }
}
