/*
 * Checks two helpers that need no server. ShareHelper builds its share options only from packages
 * that the shadow package manager reports as able to receive an image ACTION_SEND. LoggerSP keeps
 * a rolling window of entries in SharedPreferences, under zero-padded keys plus a persisted last
 * id.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.mobile.bizo.memePhoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareAndLogTest {

    /**
     * Registers the package and an activity named after it. Its filter carries ACTION_SEND,
     * ShareHelper's image MIME type and the default category, so the helper's query can match it.
     */
    private static void installShareTarget(String packageName) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        pm.installPackage(info);
        ComponentName share = new ComponentName(packageName, packageName + ".Share");
        pm.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType(ShareHelper.MIME_IMAGE_TYPE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(share, filter);
    }

    @Test
    public void shareOptionsListOnlyInstalledTargetsInOrder() throws Exception {
        installShareTarget(ShareHelper.PACKAGE_FACEBOOK_APP);
        // No MMS app: MMS sharing goes to the Talk app.
        installShareTarget(ShareHelper.PACKAGE_GOOGLE_TALK_APP);
        Context context = RuntimeEnvironment.getApplication();
        Uri photo = Uri.parse("file:///sdcard/tattoo.png");

        List<ShareHelper.ShareOption> options = ShareHelper.getShareOptions(context, photo, "Subject", "Look");
        // Only the two installed targets appear, in the order asserted here. The second has the
        // MMS icon but the Talk package, because no MMS app is installed.
        assertEquals(2, options.size());
        assertEquals(R.drawable.share_fb_selector, options.get(0).resIconId);
        assertEquals(ShareHelper.PACKAGE_FACEBOOK_APP, options.get(0).intent.getPackage());
        assertEquals(photo, options.get(0).intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(R.drawable.share_mms_selector, options.get(1).resIconId);
        assertEquals(ShareHelper.PACKAGE_GOOGLE_TALK_APP, options.get(1).intent.getPackage());
        // The package getShareToInstagram looks for was never installed, so it returns null.
        assertNull(ShareHelper.getShareToInstagram(context, photo, null, null));
    }

    @Test
    public void loggerKeepsOnlyTheLastEntries() {
        Context context = RuntimeEnvironment.getApplication();
        // Capacity 3: ids 0 to 4 hold the five entries and the exception takes id 5, so only ids
        // 3, 4 and 5 survive and id 2 is gone.
        LoggerSP logger = new LoggerSP(context, "loggerTest", 3);
        for (int i = 0; i < 5; i++) {
            logger.log("entry " + i);
        }
        // The exception is stored as one entry: its message, a tab, its toString, and a further
        // tab before the stack text.
        logger.log(new IllegalStateException("boom"));
        SharedPreferences prefs = context.getSharedPreferences("loggerTest", Context.MODE_PRIVATE);
        assertEquals(5, prefs.getInt("lastEntryId", -1));
        assertNull(prefs.getString("LoggerSP_000002", null));
        assertTrue(prefs.getString("LoggerSP_000003", "").endsWith(" : entry 3"));
        assertTrue(prefs.getString("LoggerSP_000005", "").contains("boom\tjava.lang.IllegalStateException: boom\t"));

        // A new logger goes on from the persisted id.
        new LoggerSP(context, "loggerTest", 3).log("after restart");
        assertTrue(prefs.getString("LoggerSP_000006", "").endsWith(" : after restart"));
        assertNull(prefs.getString("LoggerSP_000003", null));
    }
}
