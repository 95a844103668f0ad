/*
 * Launches the main activity against the stub server, opens settings from the menu, and clicks
 * preferences by key in the fragment's ListView, checking defaults, toggles, a toast, started
 * activities and dialogs. The second test shows the tutorial parts and taps each dialog's content,
 * which must dismiss it and lead to the next dialog. Setup launches a new activity for each test,
 * and the server is stopped after each.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.memePhoto.TattooMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** The settings screen from the menu, and the tutorial dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndTutorialTest {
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

    /**
     * Finds the adapter item that is a Preference with this key and clicks it with a newly built
     * row view, using the position as the id; the idle then runs posted work before the caller
     * asserts; a key not in the list fails with an AssertionError naming it.
     */
    private void click(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                CatalogueTestSupport.idle();
                return;
            }
        }
        throw new AssertionError(key);
    }

    @Test
    public void settingsShowTheVersionTogglesPhotosPolicyAndAccount() {
        activity.findViewById(R.id.menu_settings).performClick();
        CatalogueTestSupport.idle();
        // The fragment is found by its tag, and its root view is the list that click walks.
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("SETTINGS");
        ListView list = (ListView) settings.getView();
        assertEquals(activity.getString(R.string.settings_app_version_free), settings.findPreference(activity.getString(R.string.settings_version_key)).getTitle());
        assertEquals(activity.getString(R.string.users_content_account_pref_title), settings.findPreference("userAccount").getTitle());
        assertNotNull(settings.findPreference(activity.getString(R.string.settings_policy_key)));

        // The toggles are what the services read.
        String[] toggles = {"settings_extratattoos_key", "settings_promotion_key", "settings_rate_key", "settings_download_key", "settings_tutorial_key"};
        // The keys are looked up by resource name; an unknown name gives id 0, getString then
        // throws, and the test fails.
        for (String name : toggles) {
            int key = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
            assertTrue(((CheckBoxPreference) settings.findPreference(activity.getString(key))).isChecked());
        }
        assertTrue(SettingsFragment.isTutorialEnabled(activity));
        // Each toggle starts checked, so one click turns it off.
        click(list, activity.getString(R.string.settings_tutorial_key));
        assertFalse(SettingsFragment.isTutorialEnabled(activity));
        click(list, activity.getString(R.string.settings_rate_key));
        assertFalse(SettingsFragment.isRateEnabled(activity));
        // Only the clicked toggles change; download stays on.
        assertTrue(SettingsFragment.isDownloadEnabled(activity));

        // No saved photos yet.
        click(list, activity.getString(R.string.settings_photos_key));
        // With no saved photos, the entry only shows a toast.
        assertEquals(activity.getString(R.string.settings_photos_empty), ShadowToast.getTextOfLatestToast());
        // The policy opens its page.
        click(list, activity.getString(R.string.settings_policy_key));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(((TattooLibraryApp) activity.getApplication()).getPrivacyPolicyUrl(), page.getDataString());
        // The free version's entry offers the upgrade.
        click(list, activity.getString(R.string.settings_version_key));
        assertTrue(CatalogueTestSupport.shownDialogTexts().contains(activity.getString(R.string.upgrade_dialog_message_buy)));
        // The account entry asks for an account.
        click(list, "userAccount");
        // The account entry starts an activity for a result, which the shadow records.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * The latest dialog must be showing and contain the text; tapping the first child of its
     * content view must dismiss it, and the idle lets the next dialog appear.
     */
    private Dialog tapThrough(String expectedText) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(CatalogueTestSupport.texts(dialog.getWindow().getDecorView()).contains(expectedText));
        ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        CatalogueTestSupport.idle();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    @Test
    public void tutorialsShowOneAfterAnotherEachDismissedByATap() {
        activity.showTutorial(TutorialManager.TutorialPart.FIRST);
        CatalogueTestSupport.idle();
        tapThrough(activity.getString(R.string.tutorial_rotate));
        tapThrough(activity.getString(R.string.tutorial_resize));
        Dialog last = tapThrough(activity.getString(R.string.tutorial_add));
        // No newer dialog was created after the third tap, so the first part ends with three
        // dialogs.
        assertTrue(ShadowDialog.getLatestDialog() == last);

        // The second part starts its own chain of two dialogs.
        activity.showTutorial(TutorialManager.TutorialPart.SECOND);
        CatalogueTestSupport.idle();
        tapThrough(activity.getString(R.string.tutorial_effects));
        tapThrough(activity.getString(R.string.tutorial_resize_tattoo));
    }
}
