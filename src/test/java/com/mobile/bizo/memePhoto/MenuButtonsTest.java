/*
 * Launches the app before each test through LauncherTest.launch with a fresh stub server, then
 * taps one main-menu button per test and checks what opened. Depending on the button, the result
 * is found as a tagged fragment, as a dialog from Robolectric's shadows, or as an intent recorded
 * as started. Helpers click a view and run the looper, look up fragments by tag, and gather every
 * text shown in a dialog so assertions can search it without knowing its layout.
 */
package com.mobile.bizo.memePhoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.MenuSourceDialog;
import com.mobile.bizo.tattoolibrary.TattooMoreAppsActivity;
import com.privito.sdk.AdServerRule;
import com.privito.sdk.mraid.MRAIDView;
import com.privito.sdk.mraid.MraidActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Each button of the main menu opens its screen or dialog. */
@RunWith(RobolectricTestRunner.class)
public class MenuButtonsTest {
    private StubServer server;
    /**
     * The cast holds because launch returns the launcher activity, which LauncherTest checks is a
     * TattooMainActivity.
     */
    private TattooMainActivity activity;

    @Before
    public void start() throws Exception {
        server = StubServer.startAll();
        activity = (TattooMainActivity) LauncherTest.launch().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // A click's effects, such as fragment transactions, are posted to the main looper; one
        // second of looper time lets them finish before the test looks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String texts(Dialog dialog) {
        StringBuilder all = new StringBuilder();
        // Walks the whole tree from the decor view, so title, message, buttons and custom layouts
        // all contribute, one line per TextView.
        collect(dialog.getWindow().getDecorView(), all);
        return all.toString();
    }

    private static void collect(android.view.View view, StringBuilder all) {
        // Buttons are TextView subclasses, so their labels are collected too.
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        }
        // Recurses into every child; views that are neither TextView nor ViewGroup add nothing.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), all);
            }
        }
    }

    @Test
    public void startAsksWhereThePhotoComesFrom() {
        click(R.id.menu_start);
        Fragment source = fragment("PHOTO_SOURCE");
        assertTrue(source instanceof MenuSourceDialog);
        Dialog dialog = ((DialogFragment) source).getDialog();
        assertTrue(dialog.isShowing());
        ListView sources = ((AlertDialog) dialog).getListView();
        // Exactly two rows, gallery first and camera second; PhotoJobsTest.chooseSource relies on
        // the same row numbers.
        assertEquals(2, sources.getCount());
        assertEquals(activity.getString(R.string.menu_source_gallery), sources.getItemAtPosition(0));
        assertEquals(activity.getString(R.string.menu_source_camera), sources.getItemAtPosition(1));
    }

    // A sandbox of its own: the ad units' do-not-disturb after other tests' failed requests stays out.
    @Test
    @Config(instrumentedPackages = "com.privito.sdk.freshadunits")
    public void galleryPhotoOpensOnceTheTappedInterstitialIsClosed() throws Exception {
        // Blocks until the ad manager reports an ad loaded, polling for up to about twenty
        // seconds, because the test later expects the interstitial to show.
        PhotoJobsTest.waitFor(activity.getPrimaryAdManager()::isAdReady);
        // Registers chooser, gallery and camera activities so the photo-source intents resolve.
        PhotoJobsTest.installApps();
        click(R.id.menu_start);
        ListView sources = ((AlertDialog) ((DialogFragment) fragment("PHOTO_SOURCE")).getDialog()).getListView();
        // Row 0 is the gallery source.
        sources.performItemClick(sources.getChildAt(0), 0, 0);
        // The pick was started for a result; its intent is kept so the answer can be delivered
        // against the same request.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = PhotoJobsTest.makePhoto(activity.getCacheDir(), "pick.jpg", 80, 60);
        // Answers as the gallery app would, with a file Uri of an 80 by 60 JPEG.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The menu interstitial shows over the app; it is tapped, then closed.
        MraidActivity ad = Robolectric.buildActivity(MraidActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        MRAIDView view = (MRAIDView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        // The page is marked loaded first, then the two navigations stand for the user's tap and
        // the close, in that order.
        AdServerRule.finishPage(view);
        AdServerRule.adNavigates(view, "mraid://open?url=http%3A%2F%2F127.0.0.1%3A8765%2Fprivito%2Flanding");
        AdServerRule.adNavigates(view, "mraid://close");

        // The editor comes only after the ad is closed; waitFor keeps running the looper until the
        // EFFECT fragment is resumed.
        PhotoJobsTest.waitFor(() -> fragment("EFFECT") != null && fragment("EFFECT").isResumed());
        // The picked photo is read from MainActivity's static state.
        assertNotNull(MainActivity.getBaseBitmapInfo().getBitmap());
    }

    @Test
    public void galleryOpensTheSavedPhotos() {
        click(R.id.menu_gallery);
        Fragment gallery = fragment("GALLERY");
        assertTrue(gallery instanceof BannerAdFragment);
        assertTrue(gallery.isResumed());
        assertNotNull(activity.findViewById(R.id.galleryView));
    }

    @Test
    public void usersPhotosOpenTheUsersContentTabs() {
        click(R.id.menu_users_content);
        Fragment users = fragment("USERS_CONTENT");
        assertTrue(users instanceof SocialBannerFragment);
        assertTrue(users.isResumed());
    }

    @Test
    public void upgradeOffersTheFullVersion() {
        click(R.id.menu_help);
        // getLatestAlertDialog returns the most recently created AlertDialog in this sandbox.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog).contains(activity.getString(R.string.upgrade_dialog_message_buy)));
    }

    @Test
    public void likeOpensTheAdButtonsPage() {
        click(R.id.menu_like);
        // getNextStartedActivity takes the oldest started intent not yet read; null means the
        // button started nothing.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertNotNull(page);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertNotNull(page.getData());
    }

    @Test
    public void rateShowsTheRatingDialog() {
        click(R.id.menu_rate);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog).contains(activity.getString(R.string.rate_message)));
    }

    @Test
    public void moreAppsOpensTheMoreAppsScreen() {
        click(R.id.menu_more_apps);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Compared by class name because the intent names its target component explicitly.
        assertEquals(TattooMoreAppsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void settingsOpenThePreferences() {
        click(R.id.menu_settings);
        Fragment settings = fragment("SETTINGS");
        assertTrue(settings instanceof EnabledFragment);
        // The settings fragment's root view is itself the ListView.
        ListView list = (ListView) settings.getView();
        // A non-empty adapter shows that preference rows were built.
        assertTrue(list.getAdapter().getCount() > 0);
    }
}
