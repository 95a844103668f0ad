/*
 * Drives the real launcher activity under Robolectric against the rule's ad server, checking the
 * menu banner, the banner beside the users' photos and the interstitials the app asks for. Each
 * test starts the app through launch and then polls with waitFor while the server records every
 * request the SDK sends. finishPage and runCallbackService move the banner's page and the queued
 * reports along, so the recorded requests can be asserted. findMraidView searches the view tree
 * for the banner's view.
 */
package com.privito.sdk;

import static com.privito.sdk.AdServerRule.finishPage;
import static com.privito.sdk.AdServerRule.runCallbackService;
import static com.privito.sdk.AdServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.memePhoto.TattooMainActivity;
import com.privito.sdk.mraid.MRAIDView;
import com.privito.sdk.mraid.MraidActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.server.PrivitoAdPart;

/** The launcher's privito ads as the app joins them: the menu banner (NestedScrollHelper.loadBanner) and the interstitials (ActivityAdManager). */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: the ad units' do-not-disturb after other tests' failed requests stays out.
@Config(instrumentedPackages = "com.privito.sdk.launcherbanner")
public class LauncherBannerTest {

  /**
   * JUnit builds a new test instance per test, so each test gets its own rule, and so its own
   * record of requests in server.ads, read by endpoint name.
   */
  @Rule public final AdServerRule server = new AdServerRule();

  /**
   * Builds the activity from a launcher intent through create, start and resume. It then sets the
   * window's app visibility to true through the view root and runs the main looper 50 ms ahead, so
   * work posted during startup has run before the test looks.
   */
  private Activity launch() {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    Activity activity = Robolectric.buildActivity(TattooMainActivity.class, main).setup().get();
    // The view root method is reached by reflection with a boolean parameter of true.
    ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
        "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    return activity;
  }

  /**
   * Depth-first, pre-order search from view. It returns the first MRAIDView it meets, or null when
   * the subtree has none, so a null result also means that no banner has been added.
   */
  private static MRAIDView findMraidView(View view) {
    if (view instanceof MRAIDView) {
      return (MRAIDView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        MRAIDView found = findMraidView(((ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  public void menuBannerLoadsShowsAndReportsItsImpression() throws Exception {
    Activity activity = launch();
    View decor = activity.getWindow().getDecorView();
    // The lambda cannot hand back the view it found, so the lookup is repeated once the wait
    // succeeds.
    waitFor(() -> findMraidView(decor) != null);
    MRAIDView banner = findMraidView(decor);

    finishPage(banner);
    // The ad unit's handshake may be kept from an earlier start of the app: only the report is awaited.
    waitFor(() -> runCallbackService() > 0);

    ViewGroup container = (ViewGroup) activity.findViewById(R.id.linearLayout1);
    assertSame(container, banner.getParent());
    assertEquals(View.VISIBLE, container.getVisibility());
    assertEquals(View.VISIBLE, banner.getVisibility());
    String unit = activity.getString(R.string.app_banner_menu);
    // The mediation endpoint gets requests for several units, the interstitials among them. The
    // loop keeps the last one whose ad place is the menu unit; if none matches, mediation stays
    // null and the size check throws.
    JSONObject mediation = null;
    for (PrivitoAdPart.Received r : server.ads.received("mediation")) {
      if (unit.equals(r.json().getJSONObject("adPlace").getString("id"))) {
        mediation = r.json();
      }
    }
    assertEquals(320, mediation.getJSONObject("adPlace").getJSONObject("size").getInt("w"));
    assertEquals(50, mediation.getJSONObject("adPlace").getJSONObject("size").getInt("h"));
    JSONObject impression = server.ads.received("impression").get(0).json();
    assertEquals(unit, impression.getJSONObject("adPlace").getString("id"));
    assertEquals("privito", impression.getString("adNetworkId"));
    // The impression must carry the same handshake key as the menu unit's mediation request, which
    // ties the report to that request.
    assertEquals(mediation.getJSONObject("handshake").getString("key"), impression.getJSONObject("handshake").getString("key"));
    // Exactly one tracking call, so an impression reported twice fails here.
    assertEquals(1, server.ads.received("track/impression").size());
  }

  @Test
  public void launcherLoadsItsInterstitialsAndShowsTheMenuOne() throws Exception {
    Activity activity = launch();
    String[] units = activity.getResources().getStringArray(R.array.app_interstitials);
    // The activity's primary ad manager is fetched by reflection and polled until it holds a ready
    // ad.
    AbstractAdManager menuAds = ReflectionHelpers.callInstanceMethod(activity, "getPrimaryAdManager");
    waitFor(menuAds::isAdReady);

    assertTrue(menuAds.showFullscreenAd());

    // Showing the ad starts an activity. The next started intent must target MraidActivity, and
    // its html extra must contain the first unit of the interstitial array.
    Intent shown = shadowOf(activity).getNextStartedActivity();
    assertEquals(MraidActivity.class.getName(), shown.getComponent().getClassName());
    assertTrue(shown.getStringExtra("html").contains(units[0]));
    // Collects every ad place id the mediation endpoint received. Every interstitial unit must be
    // among them, whatever the order and however often each was requested.
    java.util.Set<String> requested = new java.util.HashSet<>();
    for (PrivitoAdPart.Received r : server.ads.received("mediation")) {
      requested.add(r.json().getJSONObject("adPlace").getString("id"));
    }
    assertTrue(requested.containsAll(java.util.Arrays.asList(units)));
  }

  @Test
  public void usersPhotosKeepTheirRoomWhileTheBannerLoads() throws Exception {
    Activity activity = launch();
    // The menu ignores taps in its first half second.
    AdServerRule.advance(Duration.ofSeconds(1));
    activity.findViewById(R.id.menu_users_content).performClick();
    ViewGroup container = (ViewGroup) activity.findViewById(R.id.usersContent_adContainer);
    waitFor(() -> findMraidView(container) != null);
    // A further 50 ms lets the layout pass run before the heights are read.
    AdServerRule.advance(Duration.ofMillis(50));

    // The banner, hidden while its page loads, takes its 320x50 ad's height; the photos the rest.
    assertEquals(View.INVISIBLE, findMraidView(container).getVisibility());
    // The expected height is 50 dp in pixels, rounded: at density 1.5 that is 75 px, at density 2
    // it is 100 px.
    assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), container.getHeight());
    assertTrue(activity.findViewById(R.id.usersContent_pager).getHeight() > 0);
  }

  @Test
  public void menuBannerWithoutFillHidesItsContainer() throws Exception {
    // The server has no ad for the menu unit, so the container must end up GONE and hold no banner
    // view.
    server.ads.withoutFill(RuntimeEnvironment.getApplication().getString(R.string.app_banner_menu));
    Activity activity = launch();
    ViewGroup container = (ViewGroup) activity.findViewById(R.id.linearLayout1);

    waitFor(() -> container.getVisibility() == View.GONE);

    assertEquals(null, findMraidView(container));
  }
}
