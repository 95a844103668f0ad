/*
 * Drives the launcher activity's tabbed pictures dialog under Robolectric, with shadows swapped in
 * for the dialogs and the tab host. The config also instruments the managed_dialogs package so
 * those shadows reach its classes. Each test starts the servers and launches the activity, then
 * opens a category tab and lays its grid out so rows bind. It then inspects the item views the
 * grid adapter builds. Lock and badge overlays are read by reflection, clicks go through the grid
 * by picture name, and the buy dialog is taken as the latest dialog shown.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;

import com.mobile.bizo.memePhoto.ManagedDialogsShadow;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.memePhoto.TattooMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/** The older pics dialog (tabs of grids) and its buy dialog, on the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ManagedDialogsShadow.class, ShadowRealTabHost.class, ShadowRealTabHost.ShadowRealTabSpec.class},
        instrumentedPackages = "com.mobile.bizo.tattoolibrary.managed_dialogs")
public class CataloguePicsDialogTest {
    private StubServer server;
    private TattooMainActivity activity;

    @Before
    public void start() throws Exception {
        // Started before launch(), so the server is already up while the activity runs its setup.
        server = StubServer.startAll();
        activity = CatalogueTestSupport.launch();
    }

    @After
    public void stop() {
        server.stop();
    }

    private GridView openTab(String category) {
        activity.showPicsDialog(category);
        // The dialog's work is posted to the main looper, so it is idled before its grid is read
        // from activity.gridViews.
        CatalogueTestSupport.idle();
        GridView grid = activity.gridViews.get(category);
        // An unmeasured GridView has no size and binds no rows, so the checks below would find
        // nothing.
        CatalogueTestSupport.layout(grid);
        return grid;
    }

    private Object overlay(GridView grid, int position, String field) {
        // A null convertView makes the adapter build a fresh item view for that position, and the
        // named field is then read from it. A null result means that overlay bitmap was never set
        // for the picture.
        return ReflectionHelpers.getField(grid.getAdapter().getView(position, null, grid), field);
    }

    private void click(GridView grid, String name) {
        // Linear search by picture name; the index is passed as both the position and the id of
        // the click.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((AbstractPicture) grid.getAdapter().getItem(i)).getName().equals(name)) {
                grid.performItemClick(null, i, i);
                CatalogueTestSupport.idle();
                return;
            }
        }
        // A name not in the grid fails the test, with that name as the message.
        throw new AssertionError(name);
    }

    private AlertDialog buyDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be the activity's own buyDialog and still showing; only then is
        // the cast to AlertDialog meaningful.
        assertTrue(dialog == activity.buyDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    @Test
    public void picsDialogShowsTabsLocksBadgesAndStaysLockedWhenBuying() {
        GridView animals = openTab("animals");
        assertEquals(3, activity.tabHost.getTabWidget().getTabCount());
        assertEquals("animals", activity.tabHost.getCurrentTabTag());
        // eagle: pro and new; wolf: pro; cat: free.
        assertEquals(3, animals.getAdapter().getCount());
        // Positions 0, 1 and 2 are eagle, wolf and cat, in the adapter's order.
        assertNotNull(overlay(animals, 0, "lockBitmap"));
        assertNotNull(overlay(animals, 0, "newLabelBitmap"));
        assertNotNull(overlay(animals, 1, "lockBitmap"));
        assertNull(overlay(animals, 1, "newLabelBitmap"));
        assertNull(overlay(animals, 2, "lockBitmap"));
        // The buy-all bar shows for the free version; buying goes to the billing stand-in, unpaid.
        View buyAll = animals.getRootView().findViewById(R.id.pics_buy_all);
        // The visibility checked is that of the button's parent bar, not the button itself.
        assertEquals(View.VISIBLE, ((View) buyAll.getParent()).getVisibility());
        buyAll.performClick();
        CatalogueTestSupport.idle();

        // A locked picture opens the buy dialog with only the purchase offer: no video fills.
        click(animals, "wolf");
        AlertDialog buy = buyDialog();
        // The neutral button exists but is GONE.
        assertEquals(View.GONE, buy.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CatalogueTestSupport.idle();
        // After the purchase click, position 1 (wolf) still carries its lock and no tattoo has
        // been chosen.
        assertNotNull(overlay(animals, 1, "lockBitmap"));
        assertNull(MainActivity.getCurrentTattoo());

        // A free picture closes the dialog and waits for a photo.
        click(animals, "cat");
        assertEquals("cat", MainActivity.getCurrentTattoo().getName());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PHOTO_SOURCE"));
    }
}
