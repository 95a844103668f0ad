/*
 * Runs whole photo jobs through the app: a photo is picked from a fake gallery, camera or web
 * address, the house ad is closed, and the editor then places and changes tattoo layers, saves,
 * and browses the gallery. Each test installs a fake media store provider and a server whose
 * interstitials have no fill, then launches the app, so the app's own ad dialog appears after
 * every pick. The helpers run in a fixed order: chooseSource starts the request, answer returns
 * the other app's result through the activity lifecycle, closeHouseAd closes the ad, and
 * waitForEditor polls until the editor is resumed. Touches are built as MotionEvents that share
 * down and event times across one gesture. Results are read from MainActivity's static photo and
 * tattoo lists and from real pixels, which native graphics mode provides.
 */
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobile.bizo.tattoolibrary.AbstractPicture;
import com.mobile.bizo.tattoolibrary.Consts;
import com.mobile.bizo.tattoolibrary.ContentCounter;
import com.mobile.bizo.tattoolibrary.TattooResultPhoto;
import com.mobile.bizo.tattoolibrary.EffectFilter;
import com.mobile.bizo.tattoolibrary.EffectFragment;
import com.mobile.bizo.tattoolibrary.OptionElement;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
    /**
     * Kept so answer can drive the activity through pause, stop, restart and resume.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void start() throws Exception {
        server = startServer();
        // The provider's lists are static and outlive each provider instance, so they are emptied
        // before the app can query or scan.
        MediaProvider.images.clear();
        MediaProvider.scanned.clear();
        // Registered under the media store authority before launch, so the app's media calls reach
        // this class from the start.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        controller = LauncherTest.launch();
        activity = (TattooMainActivity) controller.get();
    }

    /** The device's media store: scans files and lists the images it was given, newest first. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The images the query lists; tests add files before the app asks.
         */
        static final java.util.List<File> images = new java.util.ArrayList<>();
        /**
         * Paths the app asked to scan, in call order; the camera test reads index 0 as the file
         * the app made for the shot.
         */
        static final java.util.List<File> scanned = new java.util.ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Every call is taken as a scan of the path in arg, whatever the method name.
            scanned.add(new File(arg));
            Bundle out = new Bundle();
            // The id is the number of listed plus scanned files, so with no images the first scan
            // ends in 1 and the next in 2; ids keep rising within a test.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + (images.size() + scanned.size())));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            // Runs from the end so the last added file comes first; ids are list position plus
            // one, so two images give rows (2, second path) then (1, first path).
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
        // All parts on the fixed StubServer.PORT; the three interstitial placements get no fill,
        // so the app falls back to its own ad dialog, which closeHouseAd expects.
        return new StubServer(StubServer.PORT).with(new FoundationServerPart())
                .with(new PrivitoAdPart().withoutFill("app-menu-interstitial")
                        .withoutFill("app-save-interstitial").withoutFill("app-gallery-interstitial"))
                .with(new UsersContentPart()).with(new AppServerPart()).start();
    }

    /** The device's system chooser, a gallery app and a camera app. */
    static void installApps() throws Exception {
        // The shadow lets the test add activities and intent filters that the package manager's
        // resolve and query calls then find.
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        install(apps, new ComponentName("android", "com.android.internal.app.ChooserActivity"), Intent.ACTION_CHOOSER, null);
        install(apps, new ComponentName("com.gallery", "com.gallery.Pick"), Intent.ACTION_PICK, "image/*");
        install(apps, new ComponentName("com.gallery", "com.gallery.Get"), Intent.ACTION_GET_CONTENT, "image/*");
        install(apps, new ComponentName("com.camera", "com.camera.Capture"), MediaStore.ACTION_IMAGE_CAPTURE, null);
    }

    private static void install(ShadowPackageManager apps, ComponentName component, String action, String type) throws Exception {
        // addActivityIfNotPresent lets installApps run several times in one test, as it does on
        // each chooseSource call.
        apps.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is needed because implicit intents given to startActivity are matched
        // as if they carried it.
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

    /**
     * Checks the condition after each run of up to 100 ms of main-looper time, until it is true,
     * and fails after about twenty seconds of wall time. The 20 ms real sleep gives background
     * threads time between looper runs. A condition that already holds still costs one looper run.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            // Checked only after a false result, so a condition that becomes true just at the
            // deadline still passes.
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
        // width / 2 is integer division: with width 80 columns 0 to 39 turn red and 40 to 79 stay
        // blue; with an odd width such as 81 the extra column stays blue.
        new Canvas(photo).drawRect(0, 0, width / 2, height, red);
        // Creates the folder if needed; the result is ignored because mkdirs also returns false
        // for a folder that already exists.
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        // At quality 95 the colours come back close but not exact, hence assertNear.
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file;
    }

    /** Same colour, give or take the JPEG's noise. */
    static void assertNear(int expected, int actual) {
        // Each of red, green and blue must be within 23, and alpha is not compared; the failure
        // message is the actual colour in hex. Example: expected 0xFFFF0000 and actual 0xFFF00810
        // differ by 15, 8 and 16, which passes.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Menu "start", then the source dialog's row (0 gallery, 1 camera); returns the started intent. */
    private Intent chooseSource(int row) throws Exception {
        // Apps must be installed before the click, or the pick and capture intents would not
        // resolve.
        installApps();
        activity.findViewById(R.id.menu_start).performClick();
        // One second of looper time lets the source dialog fragment be added and shown.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment("PHOTO_SOURCE")).getDialog();
        ListView rows = dialog.getListView();
        // The row's child view is clicked with both position and id set to the row number.
        rows.performItemClick(rows.getChildAt(row), row, row);
        // idle() runs the tasks due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
        // Reading the intent removes it from the record, so later calls see only activities
        // started afterwards.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        return started.intent;
    }

    /** Picks the photo through the gallery and waits for the editor. */
    private EffectFragment pickFromGallery(Uri photo) throws Exception {
        Intent chooser = chooseSource(0);
        // The gallery request travels inside a system chooser, with the inner pick intent in
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", pick.getType());
        // The answer goes to the chooser intent because that is the one started for a result.
        answer(chooser, new Intent().setData(photo));
        // The house ad shows before the editor, so it is closed first.
        closeHouseAd();
        return waitForEditor();
    }

    private EffectFragment waitForEditor() throws Exception {
        waitFor(() -> fragment("EFFECT") instanceof EffectFragment && fragment("EFFECT").isResumed());
        return (EffectFragment) fragment("EFFECT");
    }

    /** The other app covers the activity, then hands back its answer and the activity comes back. */
    private void answer(Intent request, Intent result) {
        // Pausing, stopping and restarting before handing back the result, then resuming, follows
        // Android's order: onActivityResult arrives after the restart and before onResume.
        controller.pause().stop();
        controller.restart();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        controller.resume();
    }

    /** The ad server had no interstitial, so the app's own ad window shows: close it. */
    private void closeHouseAd() {
        // The newest dialog is taken to be the house ad and closed through its close button.
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.findViewById(R.id.ads_close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }


    @Test
    public void cameraPhotoOpensTheEditor() throws Exception {
        // Row 1 is the camera source.
        Intent capture = chooseSource(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera writes into the media store entry of the app's file
        assertEquals("content", ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        // The first scan the fake provider received names the file the app set up for the camera;
        // writing a photo there plays the camera's part.
        File shot = MediaProvider.scanned.get(0);
        // 90 by 60 so that the width of 90 identifies this photo in the editor.
        makePhoto(shot.getParentFile(), shot.getName(), 90, 60);
        // The camera's answer carries no data, so the app has to read the file it named.
        answer(capture, new Intent());
        closeHouseAd();
        waitForEditor();
        assertEquals(90, MainActivity.getBaseBitmapInfo().getBitmap().getWidth());
    }

    @Test
    public void olderPhotoAfterTheCameraIsQuestionedThenUsedOnRequest() throws Exception {
        // the camera app wrote nothing to the file and gave no answer; the newest image in the
        // media store is from before the camera started
        File old = makePhoto(activity.getCacheDir(), "old.jpg", 70, 50);
        // Dated an hour back so the file is older than the camera request.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 3600 * 1000));
        // The only row the fake media store will list.
        MediaProvider.images.add(old);
        Intent capture = chooseSource(1);
        answer(capture, new Intent());
        // Instead of the editor, a warning about the older photo is expected first.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(activity.getString(R.string.menu_wrong_photo_warning),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // The negative button goes on with the older photo; the width of 70 then shows which photo
        // loaded.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForEditor();
        assertEquals(70, MainActivity.getBaseBitmapInfo().getBitmap().getWidth());
    }

    @Test
    public void webPhotoIsDownloadedFirst() throws Exception {
        // An http Uri from the gallery: the image is fetched from the stub server, expected at 320
        // by 240, and a copy must land in the public Downloads folder.
        pickFromGallery(Uri.parse("http://127.0.0.1:8765/app/photos/beach.jpg"));
        Bitmap base = MainActivity.getBaseBitmapInfo().getBitmap();
        assertEquals(320, base.getWidth());
        assertEquals(240, base.getHeight());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "beach.jpg").length() > 0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs only the tasks due now, unlike MenuButtonsTest's click, which also advances one
        // second.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EffectView effectView() {
        return (EffectView) activity.findViewById(R.id.effect_image);
    }

    /** The editor's add button, then the free "star" of the chooser; waits for the new layer. */
    private TattooPicture addTattooFromChooser() throws Exception {
        // Counted before the add so the wait can look for exactly one more layer.
        int layers = MainActivity.getTattoos().size();
        click(R.id.effect_add);
        TattooChooserDialogFragment chooser = (TattooChooserDialogFragment) fragment("TATTOO_CHOOSER");
        RecyclerView grid = (RecyclerView) chooser.getView().findViewById(R.id.tattooChooser_grid);
        RecyclerView.Adapter adapter = grid.getAdapter();
        // The adapter's items are read from its visibleItems field by reflection, because the test
        // needs the picture objects, not the views.
        java.util.List<?> items = ReflectionHelpers.getField(adapter, "visibleItems");
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof AbstractPicture && "star".equals(((AbstractPicture) items.get(i)).getName())) {
                // Rather than relying on a layout pass, a holder is created and bound by hand for
                // the matching position and its item view is clicked, so the tap reaches the
                // adapter's own listener.
                RecyclerView.ViewHolder cell = adapter.createViewHolder(grid, adapter.getItemViewType(i));
                adapter.bindViewHolder(cell, i);
                cell.itemView.performClick();
            }
        }
        // Done once there is one layer more and the current tattoo has a matrix, meaning it has
        // been placed.
        waitFor(() -> MainActivity.getTattoos().size() == layers + 1 && effectView().getCurrentTattoo().getMatrix() != null);
        return effectView().getCurrentTattoo();
    }

    /**
     * Shared between touch calls: downTime marks the gesture's start and eventTime grows 20 ms
     * with each later event, so events within a gesture stay in time order.
     */
    private long downTime, eventTime;

    private void touch(View view, int action, float... xy) {
        // xy holds x,y pairs, one per pointer: four values give two pointers with ids 0 and 1.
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
        // A new gesture resets both times to the current uptime.
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = eventTime = SystemClock.uptimeMillis();
        } else {
            eventTime += 20;
        }
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool after dispatch, so the view must not keep it.
        event.recycle();
    }

    @Test
    public void tattooIsPlacedMovedPinchedAndEachStepUndone() throws Exception {
        pickFromGallery(Uri.fromFile(makePhoto(activity.getCacheDir(), "edit.jpg", 120, 80)));
        TattooPicture tattoo = addTattooFromChooser();
        EffectView view = effectView();
        // The count is 2 with one tattoo added, matching the layers list below, which shows the
        // photo and the tattoo.
        assertEquals(2, view.getTattoosCount());
        // Copied so the snapshot stays fixed even if the tattoo's matrix object is later changed
        // in place.
        Matrix placed = new Matrix(tattoo.getMatrix());

        // drag with one finger
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, cx, cy);
        touch(view, MotionEvent.ACTION_MOVE, cx + 30, cy + 10);
        touch(view, MotionEvent.ACTION_UP, cx + 30, cy + 10);
        float[] moved = new float[9];
        tattoo.getMatrix().getValues(moved);
        float[] start = new float[9];
        placed.getValues(start);
        // A drag of 30 px to the right must raise the x translation.
        assertTrue(moved[Matrix.MTRANS_X] > start[Matrix.MTRANS_X]);
        Matrix afterDrag = new Matrix(tattoo.getMatrix());

        // two fingers spread apart and turned: bigger and rotated
        touch(view, MotionEvent.ACTION_DOWN, cx - 20, cy);
        // Pointer index 1 is packed into the action's upper bits: ACTION_POINTER_DOWN is 5 and the
        // shift is 8, so the action is 5 | 256, that is 261.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 20, cy, cx + 20, cy);
        // The span between the fingers grows from 40 px to about 82.5 px (80 across, 20 down) and
        // the line between them tilts by about 14 degrees.
        touch(view, MotionEvent.ACTION_MOVE, cx - 40, cy - 10, cx + 40, cy + 10);
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 40, cy - 10, cx + 40, cy + 10);
        touch(view, MotionEvent.ACTION_UP, cx - 40, cy - 10);
        float[] pinched = new float[9];
        tattoo.getMatrix().getValues(pinched);
        float[] dragged = new float[9];
        afterDrag.getValues(dragged);
        // hypot of MSCALE_X (index 0) and MSKEW_Y (index 3) gives the scale even when rotated, so
        // the growth is measured independently of the turn; the finger span grew about 2.06 times,
        // and more than 1.5 is required.
        assertTrue(Math.hypot(pinched[0], pinched[3]) > Math.hypot(dragged[0], dragged[3]) * 1.5);
        // MSKEW_Y is nonzero only when the matrix is rotated.
        assertTrue(pinched[Matrix.MSKEW_Y] != 0);

        // undo the pinch, then the drag, then the add (the layer goes, with an undo bar)
        click(R.id.effect_undo);
        // Matrix equality compares all nine values, so each undo must restore the earlier matrix
        // exactly.
        assertEquals(afterDrag, tattoo.getMatrix());
        click(R.id.effect_undo);
        assertEquals(placed, tattoo.getMatrix());
        click(R.id.effect_undo);
        assertEquals(1, view.getTattoosCount());
        // The undo bar brings the removed layer back.
        click(R.id.undobar_button);
        assertEquals(2, view.getTattoosCount());

        // delete the layer, then take it back from the undo bar
        click(R.id.effect_delete);
        assertEquals(1, view.getTattoosCount());
        click(R.id.undobar_button);
        assertEquals(2, view.getTattoosCount());
        assertTrue(view.getCurrentTattoo() == tattoo);

        // the layers list: the photo and the tattoo; picking the photo leaves the tattoo alone
        option(OptionElement.OptionType.LAYERS);
        ListView layers = (ListView) activity.findViewById(R.id.layers_list);
        assertEquals(2, layers.getAdapter().getCount());
        // With a null view, position 0 selects the photo row; the delete after it must leave both
        // layers in place.
        layers.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.effect_delete);
        assertEquals(2, view.getTattoosCount());
        // Row 1 selects the tattoo again, which must be the same object.
        layers.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.getCurrentTattoo() == tattoo);

        // leaving with a tattoo asks first; "yes" goes back to the menu
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> fragment("EFFECT") == null && fragment("MENU").isResumed());
    }

    /** Save / share in the editor; waits for the share dialog and returns the saved file. */
    private File save() throws Exception {
        // Counted before sharing so the check below sees exactly one new file; files.get(0) is
        // then taken to be the newest.
        int before = ContentCounter.getAllFiles(activity).size();
        click(R.id.effect_share);
        // Done once the share fragment exists and has built its dialog, which happens after the
        // save.
        waitFor(() -> fragment("SHARE") != null && ((DialogFragment) fragment("SHARE")).getDialog() != null);
        java.util.List<File> files = ContentCounter.getAllFiles(activity);
        assertEquals(before + 1, files.size());
        return files.get(0);
    }

    @Test
    public void savedPhotoIsAScannedJpegOfferedForSharing() throws Exception {
        // Mounted external storage so the app can save into its external folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pickFromGallery(Uri.fromFile(makePhoto(activity.getCacheDir(), "save.jpg", 120, 80)));
        addTattooFromChooser();
        File saved = save();

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only size and type from the header, without decoding pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        // 120 by 80: saved at the photo's own size, not at the size of the view.
        assertEquals(120, bounds.outWidth);
        assertEquals(80, bounds.outHeight);
        // in the app's folder on the external storage, the first of the places that takes it
        assertEquals(ContentCounter.getExternalAppDir(activity), saved.getParentFile());

        boolean scanned = false;
        // getBroadcastIntents lists every broadcast the application sent; the OR over all of them
        // accepts any one scan request for the saved file's Uri.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction())
                    && Uri.fromFile(saved.getAbsoluteFile()).equals(broadcast.getData());
        }
        assertTrue(scanned);

        Dialog share = ((DialogFragment) fragment("SHARE")).getDialog();
        assertTrue(share.isShowing());
        TextView path = (TextView) share.findViewById(R.id.share_save_path);
        // The text shown is also the failure message, so a mismatch shows the path.
        assertTrue(path.getText().toString(), path.getText().toString().contains(saved.getParentFile().getName()));
    }

    @Test
    public void galleryShowsSavedPhotosAndTheViewerSwipesAndDeletes() throws Exception {
        pickFromGallery(Uri.fromFile(makePhoto(activity.getCacheDir(), "g.jpg", 120, 80)));
        addTattooFromChooser();
        File first = save();
        ((DialogFragment) fragment("SHARE")).dismiss();
        // Two seconds of looper time separate the saves; the newest-first check in the gallery
        // relies on the second file coming after the first.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        File second = save();
        ((DialogFragment) fragment("SHARE")).dismiss();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> fragment("MENU") != null && fragment("MENU").isResumed());

        click(R.id.menu_gallery);
        GridView grid = (GridView) activity.findViewById(R.id.galleryView);
        // Waits for both items and both child views, so getChildAt(0) below has a view to click.
        waitFor(() -> grid.getAdapter().getCount() == 2 && grid.getChildCount() == 2);
        // newest first
        assertEquals(second, grid.getAdapter().getItem(0));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitFor(() -> fragment("RESULT_PHOTO") != null && fragment("RESULT_PHOTO").isResumed());
        TattooResultPhoto viewer = (TattooResultPhoto) fragment("RESULT_PHOTO");
        waitFor(() -> viewer.getBaseBitmap() != null);
        // The viewer's photoIndex argument is its position in the gallery list, 0 being the
        // newest.
        assertEquals(0, viewer.getArguments().getInt("photoIndex"));

        // a swipe to the left shows the next photo
        View photo = activity.findViewById(R.id.photo_image);
        float y = photo.getHeight() / 2f;
        // A right-to-left swipe from 10 px inside the right edge through the middle to 10 px from
        // the left edge, each event 20 ms after the last.
        touch(photo, MotionEvent.ACTION_DOWN, photo.getWidth() - 10, y);
        touch(photo, MotionEvent.ACTION_MOVE, photo.getWidth() / 2f, y);
        touch(photo, MotionEvent.ACTION_UP, 10, y);
        waitFor(() -> viewer.getArguments().getInt("photoIndex") == 1);

        // share hands the photo to the share dialog
        click(R.id.photo_share);
        waitFor(() -> fragment("SHARE") != null);
        ((DialogFragment) fragment("SHARE")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // publish first asks for the account to publish under: this device has no account picker
        click(R.id.photo_middle);
        // The sandbox has no Google Play services, so the app shows a toast instead of an account
        // picker.
        assertEquals(activity.getString(R.string.no_google_play_services), ShadowToast.getTextOfLatestToast());

        // delete removes it and goes back to the gallery, which now lists one photo
        click(R.id.photo_delete);
        assertTrue(!first.exists());
        waitFor(() -> fragment("GALLERY").isResumed() && ((GridView) activity.findViewById(R.id.galleryView)).getAdapter().getCount() == 1);
    }

    @Test
    public void sidewaysPhotoIsTurnedUprightByItsExif() throws Exception {
        File photo = makePhoto(activity.getCacheDir(), "turned.jpg", 120, 80);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // ORIENTATION_ROTATE_90 tells readers to turn the image a quarter clockwise;
        // saveAttributes rewrites the file with the new tag.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        pickFromGallery(Uri.fromFile(photo));
        Bitmap base = MainActivity.getBaseBitmapInfo().getBitmap();
        // Width and height swap, so 120 by 80 becomes 80 by 120.
        assertEquals(80, base.getWidth());
        assertEquals(120, base.getHeight());
        // turned a quarter clockwise: the red left half is now on top
        assertNear(Color.RED, base.getPixel(40, 10));
        assertNear(Color.BLUE, base.getPixel(40, 110));
    }

    @Test
    public void bigPhotoIsSampledIntoThePhotoBuffer() throws Exception {
        Bitmap buffer = activity.getPhotoBitmap();
        // The photo bitmap's bytes divided by four bytes a pixel gives how many pixels it can
        // hold.
        int capacity = buffer.getAllocationByteCount() / 4;
        int width = 3000, height = 2000;
        // 3000 by 2000 is 6,000,000 pixels, which must exceed the capacity so the photo has to be
        // shrunk.
        assertTrue(width * height > capacity);
        pickFromGallery(Uri.fromFile(makePhoto(activity.getCacheDir(), "big.jpg", width, height)));
        Bitmap base = MainActivity.getBaseBitmapInfo().getBitmap();
        // The result must fit, fill more than 95% of the buffer and keep the 3:2 shape within
        // 0.01; for example, a capacity of 2,000,000 pixels is met by 1732 by 1154, which is
        // 1,998,728.
        assertTrue(base.getWidth() * base.getHeight() <= capacity);
        assertTrue(base.getWidth() * base.getHeight() > capacity * 0.95);
        assertEquals(1.5, base.getWidth() / (double) base.getHeight(), 0.01);
        // A quarter of the width in is inside the red left half.
        assertNear(Color.RED, base.getPixel(base.getWidth() / 4, base.getHeight() / 2));
    }

    /** An option of the left drawer. */
    private void option(OptionElement.OptionType type) {
        // Clicks the first drawer row whose OptionElement has the given type, then runs due tasks;
        // fails if no row matches.
        ListView options = (ListView) activity.findViewById(R.id.options_list);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            Object item = options.getAdapter().getItem(i);
            if (item instanceof OptionElement && ((OptionElement) item).optionType == type) {
                options.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no option " + type);
    }

    /** The right drawer's slider, moved by the user to the given step. */
    private void slide(int progress) {
        SeekBar bar = (SeekBar) activity.findViewById(R.id.right_seekbar);
        // Start and stop tracking around setProgress give the listener the same start, change and
        // stop sequence a drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static float scaleOf(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // MSCALE_X is the horizontal scale of an unrotated matrix and turns negative after a
        // horizontal flip.
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void optionsDrawerChangesTheLayerAndUndoOrResetTakesItBack() throws Exception {
        pickFromGallery(Uri.fromFile(makePhoto(activity.getCacheDir(), "opt.jpg", 120, 80)));
        TattooPicture tattoo = addTattooFromChooser();

        float opacity = tattoo.getScale();
        option(OptionElement.OptionType.OPACITY);
        slide(30);
        // Slider step 30 must give 0.3, and one undo must bring back the earlier value.
        assertEquals(0.3f, tattoo.getScale(), 0.001f);
        click(R.id.effect_undo);
        assertEquals(opacity, tattoo.getScale(), 0.001f);

        // height to the top of the bar (three times), then the drawer's reset
        option(OptionElement.OptionType.HEIGHT);
        Matrix before = new Matrix(tattoo.getMatrix());
        slide(100);
        // Step 100, the top of the bar, must give 3; reset must bring back 1 and leave the
        // horizontal scale as it was before the slide.
        assertEquals(3f, tattoo.getBrightness(), 0.001f);
        click(R.id.right_reset);
        assertEquals(1f, tattoo.getBrightness(), 0.001f);
        assertEquals(scaleOf(before), scaleOf(tattoo.getMatrix()), 0.001f);

        option(OptionElement.OptionType.FLIP_HORIZONTAL);
        // The flip negates the horizontal scale, and undo restores it.
        assertEquals(-scaleOf(before), scaleOf(tattoo.getMatrix()), 0.001f);
        click(R.id.effect_undo);
        assertEquals(scaleOf(before), scaleOf(tattoo.getMatrix()), 0.001f);

        // "reset" puts a fresh copy of the picture in the layer's place; the undo bar takes it back
        option(OptionElement.OptionType.RESET);
        // After RESET the current layer is a different object with the same name, and the undo bar
        // puts the original back.
        assertTrue(effectView().getCurrentTattoo() != tattoo);
        assertEquals(tattoo.getName(), effectView().getCurrentTattoo().getName());
        click(R.id.undobar_button);
        assertTrue(effectView().getCurrentTattoo() == tattoo);
    }

    @Test
    public void photoIsTurnedFilteredAndZoomedWithUndo() throws Exception {
        pickFromGallery(Uri.fromFile(makePhoto(activity.getCacheDir(), "turn.jpg", 120, 80)));
        option(OptionElement.OptionType.ROTATE_CW);
        // The turned photo is polled until its width becomes 80, the old height.
        waitFor(() -> MainActivity.getBaseBitmapInfo().getBitmap().getWidth() == 80);
        Bitmap turned = MainActivity.getBaseBitmapInfo().getBitmap();
        assertEquals(120, turned.getHeight());
        // After the clockwise turn the red half is on top, so (40, 10) is red.
        assertNear(Color.RED, turned.getPixel(40, 10));

        option(OptionElement.OptionType.FILTERS);
        ListView filters = (ListView) activity.findViewById(R.id.filters_list);
        filters.performItemClick(null, 1, 1);
        // Filter row 1 must be stored under the effectFilterSave argument as
        // EffectFilter.values()[1], so the list follows the enum's order.
        assertEquals(EffectFilter.values()[1], fragment("EFFECT").getArguments().getSerializable("effectFilterSave"));

        EffectView view = effectView();
        // getBaseCurrentMatrix is reached by reflection; the result is copied so later zooms do
        // not change this snapshot.
        Matrix fitted = new Matrix((Matrix) ReflectionHelpers.callInstanceMethod(view, "getBaseCurrentMatrix"));
        click(R.id.effect_zoom_in);
        Matrix zoomed = ReflectionHelpers.callInstanceMethod(view, "getBaseCurrentMatrix");
        // Zoom in multiplies the horizontal scale by 1.5 and zoom out divides it back; undo then
        // takes back only the zoom out, leaving 1.5 times again.
        assertEquals(scaleOf(fitted) * 1.5f, scaleOf(zoomed), 0.001f);
        click(R.id.effect_zoom_out);
        assertEquals(scaleOf(fitted), scaleOf((Matrix) ReflectionHelpers.callInstanceMethod(view, "getBaseCurrentMatrix")), 0.001f);
        click(R.id.effect_undo);
        assertEquals(scaleOf(fitted) * 1.5f, scaleOf((Matrix) ReflectionHelpers.callInstanceMethod(view, "getBaseCurrentMatrix")), 0.001f);
    }

    @Test
    public void eraseCutsTheTattooAndUndoPutsItBack() throws Exception {
        pickFromGallery(Uri.fromFile(makePhoto(activity.getCacheDir(), "erase.jpg", 120, 80)));
        TattooPicture tattoo = addTattooFromChooser();
        EffectView view = effectView();
        // (60, 40) is the centre of the 120 by 80 result, under the newly placed tattoo.
        int untouched = view.getFinalBitmap().getPixel(60, 40);

        click(R.id.effect_erase);
        SeekBar size = (SeekBar) activity.findViewById(R.id.effect_eraser_size_bar);
        assertEquals(View.VISIBLE, size.getVisibility());
        float radius = view.getEraseRadius();
        size.setProgress(100);
        // Moving the size bar to 100 must make the radius 2.5 times its previous value.
        assertEquals(radius * 2.5f, view.getEraseRadius(), 0.01f);

        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        View magnifier = activity.findViewById(R.id.effect_erase_preview);
        touch(view, MotionEvent.ACTION_DOWN, cx, cy);
        // The magnifier shows while the finger is down and is gone after it lifts.
        assertEquals(View.VISIBLE, magnifier.getVisibility());
        touch(view, MotionEvent.ACTION_MOVE, cx + 2, cy);
        touch(view, MotionEvent.ACTION_UP, cx + 2, cy);
        assertEquals(View.GONE, magnifier.getVisibility());
        // the photo's own colour shows through the hole
        int erased = view.getFinalBitmap().getPixel(60, 40);
        assertTrue(erased != untouched);
        // Where the tattoo was erased, the result must match the base photo's pixel exactly.
        assertEquals(MainActivity.getBaseBitmapInfo().getBitmap().getPixel(60, 40), erased);

        click(R.id.effect_undo);
        // Undo leaves the tattoo's erase path empty and restores the original pixel.
        assertTrue(tattoo.currentPath().isEmpty());
        assertEquals(untouched, view.getFinalBitmap().getPixel(60, 40));
    }

    /** The editor's view as it shows on screen. */
    private Bitmap screen(EffectView view) {
        // Draws the view onto a bitmap of its own size to capture what shows on screen.
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown;
    }

    @Test
    public void savedPhotoKeepsTheTattoosColourSeenOnScreen() throws Exception {
        pickFromGallery(Uri.fromFile(makePhoto(activity.getCacheDir(), "colour.jpg", 120, 80)));
        TattooPicture tattoo = addTattooFromChooser();
        option(OptionElement.OptionType.COLOR);
        View bar = activity.findViewById(R.id.right_seekbar);
        // A tap on the colour bar a third of the way down must set a tint other than black.
        touch(bar, MotionEvent.ACTION_DOWN, 1, bar.getHeight() / 3f);
        touch(bar, MotionEvent.ACTION_UP, 1, bar.getHeight() / 3f);
        assertTrue(tattoo.getTint() != Color.BLACK);

        EffectView view = effectView();
        int shown = screen(view).getPixel(view.getWidth() / 2, view.getHeight() / 2);
        // The centre of the screen is compared with the centre (60, 40) of the saved 120 by 80
        // file, within JPEG noise.
        assertNear(shown, BitmapFactory.decodeFile(save().getPath()).getPixel(60, 40));
    }

    @Test
    public void blurOfTheDrawerBlursTheTattooOnScreenAndInTheSavedPhoto() throws Exception {
        pickFromGallery(Uri.fromFile(makePhoto(activity.getCacheDir(), "blur.jpg", 120, 80)));
        TattooPicture tattoo = addTattooFromChooser();
        EffectView view = effectView();
        Bitmap sharpScreen = screen(view), sharpPhoto = view.getFinalBitmap();

        option(OptionElement.OptionType.BLUR);
        slide(100);
        // Step 100 gives a blur radius of 12.5, which must change both the screen and the result
        // bitmap.
        assertEquals(12.5f, tattoo.getBlurRadius(), 0.001f);
        assertTrue(!screen(view).sameAs(sharpScreen));
        assertTrue(!view.getFinalBitmap().sameAs(sharpPhoto));
        click(R.id.effect_undo);
        // One undo brings the radius back to 0.01.
        assertEquals(0.01f, tattoo.getBlurRadius(), 0.001f);
    }
}
