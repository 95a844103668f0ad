/*
 * Checks ViewTracking: an ad whose view stays visible long enough becomes viewable, the callback
 * fires once, and stopping the tracking sends the view events to the server. The main looper's
 * clock is advanced by hand, so all timing is simulated.
 */
package com.nornera.android.ads.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.nornera.android.NorneraTestUtil;
import com.nornera.android.ads.AdType;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.NorneraServer;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ViewTrackingTest {

  /**
   * Collects the ad events the SDK posts; they are read back after stopTracking.
   */
  private NorneraServer nornera;
  private StubServer server;
  private Activity activity;
  private View adView;
  private Advertisement ad;
  /**
   * Counts the calls of the viewable callback passed to startTracking.
   */
  private final AtomicInteger viewable = new AtomicInteger();

  @Before
  public void setUp() throws Exception {
    nornera = new NorneraServer();
    // Each test gets a fresh server, stopped in tearDown so that the next test can start one on
    // the same port.
    server = NorneraTestUtil.startServer(nornera);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    adView = new View(activity);
    activity.setContentView(adView, new FrameLayout.LayoutParams(200, 100));
    // Runs the pending layout so the view has its 200 × 100 px size before tracking starts.
    shadowOf(Looper.getMainLooper()).idle();
    // Robolectric leaves the window's visibility at GONE; a shown activity's window is VISIBLE.
    ReflectionHelpers.setField(ReflectionHelpers.getField(adView, "mAttachInfo"), "mWindowVisibility", View.VISIBLE);
    ad = new NativeAdvertisement(new JSONObject("{\"id\": \"n1\", \"title\": \"Ad\"}"), AdType.NATIVE);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private void advance(long millis) {
    // Runs every main-looper task that falls due within the given span of simulated time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void visibleAdBecomesViewableAndReportsItsViewTime() throws Exception {
    ViewTracking tracking = new ViewTracking();
    tracking.startTracking(ad, adView, viewable::incrementAndGet);
    // Without a saved timing config the ad is not yet viewable at 800 ms but is by 1400 ms.
    advance(800);
    assertFalse(tracking.isViewable(ad));
    advance(600);
    assertTrue(tracking.isViewable(ad));
    assertEquals(1, viewable.get());

    tracking.stopTracking(ad);
    // Stopping sends two events in no fixed order, so the view event is picked out by its name.
    NorneraTestUtil.await("the ad events", () -> nornera.getAdEvents().size() == 2);
    JSONObject view = nornera.getAdEvents().get(0).getString("event").equals("view")
        ? nornera.getAdEvents().get(0) : nornera.getAdEvents().get(1);
    assertEquals("n1", view.getString("ad_id"));
    assertEquals("native", view.getString("ad_type"));
    // After 1400 ms of simulated visible time, the reported elapsed time is at least 1000 ms.
    assertTrue(view.getLong("elapsed") >= 1000);
  }

  @Test
  public void hiddenAdIsNotViewableAndTimingConfigShortensTheWait() throws Exception {
    TimingConfig config = new TimingConfig();
    config.parseFromJSON(new JSONObject("{\"ad_view_time\": 400, \"view_ratio\": 0.5}"));
    // The timing config is saved before tracking starts, so it applies here: 400 ms of view time
    // at a view ratio of 0.5.
    Category.saveTimingConfig(activity, config);

    adView.setVisibility(View.INVISIBLE);
    ViewTracking tracking = new ViewTracking();
    tracking.startTracking(ad, adView, viewable::incrementAndGet);
    // Two seconds with the view invisible never make the ad viewable.
    advance(2000);
    assertFalse(tracking.isViewable(ad));

    adView.setVisibility(View.VISIBLE);
    // Once the view is visible, 800 ms is more than the 400 ms the config asks for.
    advance(800);
    assertTrue(tracking.isViewable(ad));
    assertEquals(1, viewable.get());
    tracking.release();
    assertFalse(tracking.isViewable(ad));
  }
}
