package com.mobile.bizo.memePhoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.graphics.BitmapFactory;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.bizo.tattoolibrary.Consts;
import com.mobile.bizo.tattoolibrary.ContentCounter;
import com.mobile.bizo.tattoolibrary.TattooResultPhoto;
import com.mobile.bizo.tattoolibrary.EffectFragment;
import com.mobile.bizo.tattoolibrary.EffectView;
import com.mobile.bizo.tattoolibrary.TattooChooserDialogFragment;
import com.mobile.bizo.tattoolibrary.TattooPicture;
import com.mobile.bizo.tattoolibrary.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.server.AppServerPart;
import stubs.server.FoundationServerPart;
import stubs.server.PrivitoAdPart;
import stubs.server.StubServer;
import stubs.server.UsersContentPart;

/** The photo jobs from the main menu: pick, edit, save, gallery, result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Its own sandbox (the package list differs), so that no earlier test has bound the app's
// activities to Robolectric's ShadowActivity.
@Config(shadows = ManagedDialogsShadow.class, instrumentedPackages = "com.mobile.bizo.memePhoto.photojobs")
public class PhotoJobsTest {
    private StubServer server;
    private TattooMainActivity activity;
    private ActivityController<? extends Activity> controller;

    @Before
    public void start() throws Exception {
        server = startServer();
        MediaProvider.images.clear();
        MediaProvider.scanned.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        controller = LauncherTest.launch();
        activity = (TattooMainActivity) controller.get();
    }

    /** The device's media store: scans files and lists the images it was given, newest first. */
    public static class MediaProvider extends ContentProvider {
        static final java.util.List<File> images = new java.util.ArrayList<>();
        static final java.util.List<File> scanned = new java.util.ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned.add(new File(arg));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + (images.size() + scanned.size())));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            for (int i = images.size() - 1; i >= 0; i--) {
                rows.addRow(new Object[] {i + 1, images.get(i).getAbsolutePath()});
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Every server part; the ad server has no interstitial to give. */
    static StubServer startServer() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return new StubServer(StubServer.PORT).with(new FoundationServerPart())
                        .with(new PrivitoAdPart().withoutFill("app-menu-interstitial")
                                .withoutFill("app-save-interstitial").withoutFill("app-gallery-interstitial"))
                        .with(new UsersContentPart()).with(new AppServerPart()).start();
            } catch (java.net.BindException e) {
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** The device's system chooser, a gallery app and a camera app. */
    static void installApps() throws Exception {
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        install(apps, new ComponentName("android", "com.android.internal.app.ChooserActivity"), Intent.ACTION_CHOOSER, null);
        install(apps, new ComponentName("com.gallery", "com.gallery.Pick"), Intent.ACTION_PICK, "image/*");
        install(apps, new ComponentName("com.gallery", "com.gallery.Get"), Intent.ACTION_GET_CONTENT, "image/*");
        install(apps, new ComponentName("com.camera", "com.camera.Capture"), MediaStore.ACTION_IMAGE_CAPTURE, null);
    }

    private static void install(ShadowPackageManager apps, ComponentName component, String action, String type) throws Exception {
        apps.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            filter.addDataType(type);
        }
        apps.addIntentFilterForActivity(component, filter);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** A small photo: left half red, right half blue, as a JPEG file. */
    static File makePhoto(File dir, String name, int width, int height) throws Exception {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(photo).drawRect(0, 0, width / 2, height, red);
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file;
    }

    /** Same colour, give or take the JPEG's noise. */
    static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Menu "start", then the source dialog's row (0 gallery, 1 camera); returns the started intent. */
    private Intent chooseSource(int row) throws Exception {
        installApps();
        activity.findViewById(R.id.menu_start).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment("PHOTO_SOURCE")).getDialog();
        ListView rows = dialog.getListView();
        rows.performItemClick(rows.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        return started.intent;
    }

    /** Picks the photo through the gallery and waits for the editor. */
    private EffectFragment pickFromGallery(Uri photo) throws Exception {
        Intent chooser = chooseSource(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", pick.getType());
        answer(chooser, new Intent().setData(photo));
        closeHouseAd();
        return waitForEditor();
    }

    private EffectFragment waitForEditor() throws Exception {
        waitFor(() -> fragment("EFFECT") instanceof EffectFragment && fragment("EFFECT").isResumed());
        return (EffectFragment) fragment("EFFECT");
    }

    /** The other app covers the activity, then hands back its answer and the activity comes back. */
    private void answer(Intent request, Intent result) {
        controller.pause().stop();
        controller.restart();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        controller.resume();
    }

    /** The ad server had no interstitial, so the app's own ad window shows: close it. */
    private void closeHouseAd() {
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.findViewById(R.id.ads_close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void galleryPhotoOpensTheEditor() throws Exception {
        File photo = makePhoto(activity.getCacheDir(), "pick.jpg", 120, 80);
        pickFromGallery(Uri.fromFile(photo));
        Bitmap base = MainActivity.getBaseBitmapInfo().getBitmap();
        assertEquals(120, base.getWidth());
        assertEquals(80, base.getHeight());
        assertTrue(base.isMutable());
        // the photo is copied, and a later reload reads the copy
        File copy = Consts.getPhotoCopyFile(activity);
        assertEquals(photo.length(), copy.length());
        assertEquals(Uri.fromFile(copy), MainActivity.getBaseBitmapInfo().getUri());
    }

    @Test
    public void cameraPhotoOpensTheEditor() throws Exception {
        Intent capture = chooseSource(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera writes into the media store entry of the app's file
        assertEquals("content", ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        File shot = MediaProvider.scanned.get(0);
        makePhoto(shot.getParentFile(), shot.getName(), 90, 60);
        answer(capture, new Intent());
        closeHouseAd();
        waitForEditor();
        assertEquals(90, MainActivity.getBaseBitmapInfo().getBitmap().getWidth());
    }

    @Test
    public void webPhotoIsDownloadedFirst() throws Exception {
        pickFromGallery(Uri.parse("http://127.0.0.1:8765/app/photos/beach.jpg"));
        Bitmap base = MainActivity.getBaseBitmapInfo().getBitmap();
        assertEquals(320, base.getWidth());
        assertEquals(240, base.getHeight());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "beach.jpg").length() > 0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EffectView effectView() {
        return (EffectView) activity.findViewById(R.id.effect_image);
    }

    /** The editor's add button, then the first picture of the chooser; waits for the new layer. */
    private TattooPicture addTattooFromChooser() throws Exception {
        int layers = MainActivity.getTattoos().size();
        click(R.id.effect_add);
        TattooChooserDialogFragment chooser = (TattooChooserDialogFragment) fragment("TATTOO_CHOOSER");
        RecyclerView grid = (RecyclerView) chooser.getDialog().findViewById(R.id.tattooChooser_grid);
        waitFor(() -> firstTattooCell(grid) != null);
        firstTattooCell(grid).performClick();
        waitFor(() -> MainActivity.getTattoos().size() == layers + 1 && effectView().getCurrentTattoo().getMatrix() != null);
        return effectView().getCurrentTattoo();
    }

    private static View firstTattooCell(RecyclerView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.tattooChooser_tattooThumb) != null) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    private void touch(View view, int action, float... xy) {
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Save / share in the editor; waits for the share dialog and returns the saved file. */
    private File save() throws Exception {
        int before = ContentCounter.getAllFiles(activity).size();
        click(R.id.effect_share);
        waitFor(() -> fragment("SHARE") != null && ((DialogFragment) fragment("SHARE")).getDialog() != null);
        java.util.List<File> files = ContentCounter.getAllFiles(activity);
        assertEquals(before + 1, files.size());
        return files.get(0);
    }

}
