/*
 * Starts the app the way the device launcher does and checks that the first screen is the main
 * menu with its start button showing. Each test starts the stub server before launching and stops
 * it afterwards, so the app always runs with the server up. The static launch helper is also used
 * by the other test classes to reach the same resumed main activity.
 */
package com.mobile.bizo.memePhoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Created fresh for every test in startServer and stopped in stopServer.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.startAll();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app as Android does: the manifest's Application, then its MAIN/LAUNCHER activity. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns null when no activity in the package matches MAIN with the
        // LAUNCHER category, and the assert then names the missing entry.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertNotNull("no MAIN/LAUNCHER activity", launcher);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // setup() runs create, start, post-create, resume and visible in order, so the activity is
        // resumed when it returns.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, main).setup();
        // Advances the main looper six seconds, running work posted or delayed during startup,
        // such as fragment transactions, before callers inspect the activity.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        return controller;
    }

    @Test
    public void launcherResumesWithTheMainMenu() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TattooApp);
        ActivityController<? extends Activity> controller = launch();
        Activity activity = controller.get();
        assertTrue(activity instanceof TattooMainActivity);
        // Passes if the window has focus or, failing that, if the activity is not finishing.
        assertTrue(activity.getWindow().getDecorView().hasWindowFocus() || !activity.isFinishing());

        // findFragmentByTag returns null when no fragment has the tag, and the instanceof check
        // below then fails.
        Fragment menu = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("MENU");
        assertTrue(menu instanceof LikeBannerFragment);
        assertTrue(menu.isResumed());
        TextView start = (TextView) activity.findViewById(R.id.menu_start);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(activity.getString(R.string.menu_start), start.getText().toString());
    }
}
