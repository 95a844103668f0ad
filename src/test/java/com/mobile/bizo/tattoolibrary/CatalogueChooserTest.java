/*
 * Drives the tattoo chooser dialog fragment against the catalogue served locally, checking it
 * through its adapter's visible items, its grid cells and the dialogs it opens. The helpers share
 * one pattern: run pending work or lay out the grid, find a cell by tattoo name, click it, then
 * read lock and badge bitmaps from the thumbnail view by reflection. The chooser's order, search,
 * tabs, drawer, report and purchase flows are checked in turn. The last test swaps in a rewarded
 * video that is always loaded, to count how many pictures it may unlock. The shadows and the
 * instrumented managed_dialogs package let the chooser's tab host and managed dialogs run under
 * Robolectric.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.mobile.bizo.memePhoto.ManagedDialogsShadow;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.memePhoto.TattooMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StubServer;

/** The tattoo chooser opened from the launcher's editor entry. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ManagedDialogsShadow.class, ShadowRealTabHost.class, ShadowRealTabHost.ShadowRealTabSpec.class},
        instrumentedPackages = "com.mobile.bizo.tattoolibrary.managed_dialogs")
public class CatalogueChooserTest {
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

    private TattooChooserDialogFragment openChooser() {
        // idle runs the pending fragment transaction; without it the tag lookup below would return
        // null.
        activity.openTattooPicker(null);
        CatalogueTestSupport.idle();
        Fragment chooser = activity.getSupportFragmentManager().findFragmentByTag("TATTOO_CHOOSER");
        assertNotNull(chooser);
        return (TattooChooserDialogFragment) chooser;
    }

    private static List<String> visibleNames(TattooChooserDialogFragment chooser) {
        List<String> names = new ArrayList<String>();
        for (Object item : chooser.adapter.visibleItems) {
            // Categories are bracketed so the expected lists can tell headers from pictures. Every
            // other item is cast to AbstractPicture, so any other item type would throw here.
            names.add(item instanceof TattooCategory ? "[" + ((TattooCategory) item).getName() + "]" : ((AbstractPicture) item).getName());
        }
        return names;
    }

    private View cell(TattooChooserDialogFragment chooser, String name) {
        // The grid is laid out, scrolled, then laid out again. The second layout binds the row at
        // the target position, so a view holder exists for it.
        CatalogueTestSupport.layout(chooser.tattooGrid);
        int position = chooser.adapter.positionOfTattoo(name);
        chooser.tattooGrid.scrollToPosition(position);
        CatalogueTestSupport.layout(chooser.tattooGrid);
        return chooser.tattooGrid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Object overlay(View cell, String field) {
        // Reads a private field of the thumbnail view; a non-null bitmap means that overlay is
        // drawn on the cell.
        return ReflectionHelpers.getField(cell.findViewById(R.id.tattooChooser_tattooThumb), field);
    }

    @Test
    public void chooserShowsCategoriesLocksBadgesAndSearchesByTag() {
        TattooChooserDialogFragment chooser = openChooser();
        assertTrue(chooser.getDialog().isShowing());
        // Categories by priority (animals: 2), pictures by their order, the custom category last
        // with its create entry first.
        assertEquals(Arrays.asList("[animals]", "eagle", "wolf", "cat", "[basic]", "skull", "rose", "anchor", "dragon", "heart",
                "star", "[custom]", "custom"), visibleNames(chooser));
        // Index 12 is the last of the 13 items, the custom category's "custom" create entry.
        assertTrue(chooser.adapter.visibleItems.get(12) instanceof DefaultTextItem);

        // Pro pictures carry the lock, free ones none; "new" pictures carry the badge.
        assertNotNull(overlay(cell(chooser, "dragon"), "lockBitmap"));
        assertNull(overlay(cell(chooser, "dragon"), "newLabelBitmap"));
        // anchor has no lock but has the badge, dragon the opposite, and rose both, so each flag
        // is tested on its own.
        assertNull(overlay(cell(chooser, "anchor"), "lockBitmap"));
        assertNotNull(overlay(cell(chooser, "anchor"), "newLabelBitmap"));
        assertNotNull(overlay(cell(chooser, "rose"), "lockBitmap"));
        assertNotNull(overlay(cell(chooser, "rose"), "newLabelBitmap"));
        // The animals header links to its page.
        chooser.tattooGrid.scrollToPosition(0);
        CatalogueTestSupport.layout(chooser.tattooGrid);
        View header = chooser.tattooGrid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(activity.getString(R.string.category_animals), ((TextView) header.findViewById(R.id.tattooChooser_categoryTitle)).getText().toString());
        assertEquals(View.VISIBLE, header.findViewById(R.id.tattooChooser_categoryLink).getVisibility());

        // Search: a tag's start, in any case, keeps the pictures with that tag under their header.
        chooser.searchField.setText("fl");
        // "fl" matches the start of one of rose's tags, so only rose stays, under its category
        // header; the other headers drop out.
        assertEquals(Arrays.asList("[basic]", "rose"), visibleNames(chooser));
        chooser.searchField.setText("ani");
        assertEquals(Arrays.asList("[animals]", "eagle", "wolf", "cat"), visibleNames(chooser));
        chooser.searchField.setText("zebra");
        // A search that matches nothing also hides every header.
        assertTrue(visibleNames(chooser).isEmpty());
        chooser.searchField.setText("");
        // Clearing the search brings back all 13 items, headers included.
        assertEquals(13, visibleNames(chooser).size());
    }

    @Test
    public void chooserTabsDrawerReportAndPicks() {
        TattooChooserDialogFragment chooser = openChooser();
        View dialog = chooser.getView();
        // From the launcher the chooser hides its buy-all button.
        assertEquals(View.GONE, dialog.findViewById(R.id.tattooChooser_buyAllContainer).getVisibility());
        // Two tabs: the app's tattoos and the own ones; the own tab scrolls to the custom category.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tattooChooser_tabContainer).getVisibility());
        CatalogueTestSupport.layout(chooser.tattooGrid);
        dialog.findViewById(R.id.tattooChooser_tabCustomTattoos).performClick();
        CatalogueTestSupport.layout(chooser.tattooGrid);
        assertTrue(dialog.findViewById(R.id.tattooChooser_tabCustomTattoos).isSelected());
        // Position 11 is the "[custom]" header: 0 to 3 are animals, 4 to 10 are basic, and 11
        // starts custom.
        assertEquals(11, ((GridLayoutManager) chooser.tattooGrid.getLayoutManager()).findFirstVisibleItemPosition());

        // The drawer lists the categories; picking one scrolls to it.
        dialog.findViewById(R.id.tattooChooser_drawerButton).performClick();
        ListView drawerList = (ListView) dialog.findViewById(R.id.tattooChooser_drawerList);
        assertEquals(3, drawerList.getAdapter().getCount());
        // Arguments are the view, the position and the row id. Row 1 is the second category,
        // basic, whose header sits at position 4.
        drawerList.performItemClick(null, 1, 1);
        CatalogueTestSupport.layout(chooser.tattooGrid);
        assertEquals(4, ((GridLayoutManager) chooser.tattooGrid.getLayoutManager()).findFirstVisibleItemPosition());

        // Report (its button shows only with cross promotion): an issue is chosen once per picture.
        View star = cell(chooser, "star");
        assertEquals(View.GONE, star.findViewById(R.id.tattooChooser_tattooReport).getVisibility());
        // performClick runs the listener even though the button is GONE, which lets the flow be
        // tested without cross promotion.
        star.findViewById(R.id.tattooChooser_tattooReport).performClick();
        AlertDialog report = TattooChooserDialogFragment.dialog;
        assertTrue(report.isShowing());
        // Falls back to searching the dialog's view tree when the AlertDialog exposes no list of
        // its own.
        ListView issues = report.getListView() != null ? report.getListView() : findList(report);
        issues.setItemChecked(0, true);
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(ContentCounter.isTattooReported(activity, "star"));
        star.findViewById(R.id.tattooChooser_tattooReport).performClick();
        // The second click on an already reported picture shows a toast instead of reopening the
        // dialog.
        assertEquals(activity.getString(R.string.tattoo_already_reported), ShadowToast.getTextOfLatestToast());

        // A locked picture opens the buy dialog; buying through the billing stand-in leaves it locked.
        cell(chooser, "dragon").performClick();
        CatalogueTestSupport.idle();
        AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(buy.isShowing());
        assertTrue(CatalogueTestSupport.texts(buy.getWindow().getDecorView()).contains(activity.getString(R.string.pics_buy_dialog_message_buy)));
        // No rewarded video loads, so the unlock offer stays hidden.
        assertEquals(View.GONE, buy.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CatalogueTestSupport.idle();
        assertNotNull(overlay(cell(chooser, "dragon"), "lockBitmap"));
        // A locked picture never becomes the current tattoo.
        assertNull(MainActivity.getCurrentTattoo());

        // A free picture is kept for the photo that the source dialog asks for next.
        cell(chooser, "star").performClick();
        CatalogueTestSupport.idle();
        assertEquals("star", MainActivity.getCurrentTattoo().getName());
        // Picking a free picture also opens the photo source fragment.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PHOTO_SOURCE"));
    }

    private static ListView findList(Dialog dialog) {
        return findList(dialog.getWindow().getDecorView());
    }

    // Depth-first search that returns the first ListView found, or null when the tree has none.
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A rewarded video that has loaded and rewards whoever watches it (no ad SDK fills one here). */
    private static final class LoadedVideo implements RewardedVideoAd {
        RewardedVideoAdListener listener;
        int shows;

        @Override public void setRewardedVideoAdListener(RewardedVideoAdListener listener) { this.listener = listener; }
        @Override public void loadAd(String adUnitId, AdRequest request) { }
        @Override public boolean isLoaded() { return true; }
        @Override public void show() {
            shows++;
            listener.onRewarded(null);
            listener.onRewardedVideoAdClosed();
        }
        @Override public void resume(Context context) { }
        @Override public void pause(Context context) { }
        @Override public void destroy(Context context) { }
    }

    private AlertDialog buyDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is the activity's own buy dialog and it is still showing.
        assertTrue(dialog == activity.buyDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    @Test
    public void atMostThreePicturesUnlockByVideoAndTheRestStayLocked() {
        LoadedVideo video = new LoadedVideo();
        // Put into the field that PicsActivity declares, replacing the activity's ad before the
        // chooser opens.
        ReflectionHelpers.setField(PicsActivity.class, activity, "rewardedVideoAd", video);
        TattooChooserDialogFragment chooser = openChooser();
        // Three pro pictures in a row. Each is offered the video, unlocked by it, and confirmed by
        // a toast and a lock-free cell.
        for (String name : new String[] {"skull", "rose", "dragon"}) {
            cell(chooser, name).performClick();
            CatalogueTestSupport.idle();
            AlertDialog buy = buyDialog();
            assertEquals(View.VISIBLE, buy.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
            assertTrue(CatalogueTestSupport.texts(buy.getWindow().getDecorView()).contains(activity.getString(R.string.pics_buy_dialog_message_unlock)));
            buy.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            CatalogueTestSupport.idle();
            assertEquals(activity.getString(R.string.pics_element_unlocked), ShadowToast.getTextOfLatestToast());
            assertNull(overlay(cell(chooser, name), "lockBitmap"));
        }
        // One show per unlock, so the loop did not reuse an earlier reward.
        assertEquals(3, video.shows);
        // An unlocked one is taken like a free one.
        cell(chooser, "rose").performClick();
        CatalogueTestSupport.idle();
        assertEquals("rose", MainActivity.getCurrentTattoo().getName());

        // A fourth pro picture: the video is still there, but no longer offered; it stays locked.
        cell(chooser, "wolf").performClick();
        CatalogueTestSupport.idle();
        AlertDialog buy = buyDialog();
        assertEquals(View.GONE, buy.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        assertFalse(CatalogueTestSupport.texts(buy.getWindow().getDecorView()).contains(activity.getString(R.string.pics_buy_dialog_message_unlock)));
        // The count is unchanged, so no video played for the fourth picture.
        assertEquals(3, video.shows);
        assertNotNull(overlay(cell(chooser, "wolf"), "lockBitmap"));
    }
}
