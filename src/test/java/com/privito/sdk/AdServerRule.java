/*
 * A JUnit rule that keeps a StubServer carrying a PrivitoAdPart running for each test, plus static
 * helpers that drive the Robolectric main looper. The helpers also do by hand what the system and
 * a WebView would do for the ads. before checks that the SDK's handshake URL matches the app's
 * resource, so requests reach this server. Tests then read what the server received through the
 * ads field. Because callbacks from network threads are posted to the main looper, nothing shows
 * up until a helper idles it.
 */
package com.privito.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mobile.bizo.memePhoto.R;
import com.privito.sdk.banner.EndpointMap;
import com.privito.sdk.mraid.MRAIDView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.server.PrivitoAdPart;
import stubs.server.StubServer;

/** Starts the stand-in ad server that the app's settings name, and drives the looper. */
public class AdServerRule extends ExternalResource {

  public final PrivitoAdPart ads = new PrivitoAdPart();
  private StubServer server;

  @Override
  protected void before() throws Throwable {
    // The server listens on StubServer.PORT, which must be the port the app's configured URLs
    // point at.
    server = new StubServer(StubServer.PORT).with(ads).start();
    // The app's start (TattooApp) has pointed privito at the settings' server.
    Application app = RuntimeEnvironment.getApplication();
    // If the handshake URL differed, the SDK would contact another host, so the rule fails before
    // any test runs.
    assertEquals(app.getString(R.string.privito_handshake_url), EndpointMap.getHandshakeUrl());
  }

  @Override
  protected void after() {
    server.stop();
  }

  /** Runs the main looper until the condition holds (network answers come from other threads). */
  public static void waitFor(Callable<Boolean> condition) throws Exception {
    // Ten-second limit; each round idles the main looper so callbacks posted by network threads
    // run, then sleeps 5 ms to let those threads progress.
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.call()) {
      shadowOf(Looper.getMainLooper()).idle();
      if (System.currentTimeMillis() > end) {
        fail("condition not met in time");
      }
      Thread.sleep(5);
    }
    // A last idle runs whatever was posted by the step that made the condition true.
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static void advance(Duration duration) {
    // idleFor moves the main looper's clock forward and runs the delayed messages that fall due,
    // so timers of seconds pass without real waiting.
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }

  /** Hands the reports the ads started to CallbackService, as the system would; returns how many. */
  public static int runCallbackService() {
    Application app = RuntimeEnvironment.getApplication();
    int count = 0;
    Intent intent;
    // getNextStartedService consumes each recorded start, so a second call returns 0 unless new
    // reports were started; intents for other services are dropped.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (CallbackService.class.getName().equals(intent.getComponent().getClassName())) {
        // The intent crosses to the service parcelled, as it does through the system.
        Parcel parcel = Parcel.obtain();
        // Writing and reading back the parcel makes every extra go through parcelling and gives
        // the service a separate Intent object.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The service is created with the delivered intent, then onHandleIntent runs directly on
        // the test thread rather than on a worker.
        CallbackService service = Robolectric.buildService(CallbackService.class, delivered).create().get();
        service.onHandleIntent(delivered);
        count++;
      }
    }
    return count;
  }

  /** The MRAID view last added to the container. */
  public static MRAIDView mraidView(ViewGroup container) {
    // Searching from the last child means the newest MRAIDView wins when several are present; null
    // when there is none.
    for (int i = container.getChildCount() - 1; i >= 0; i--) {
      View child = container.getChildAt(i);
      if (child instanceof MRAIDView) {
        return (MRAIDView) child;
      }
    }
    return null;
  }

  public static WebView webView(MRAIDView view) {
    // Assumes the WebView is the MRAIDView's first child; the cast fails otherwise.
    return (WebView) view.getChildAt(0);
  }

  /** The ad's page finished loading (the WebView does not run pages under Robolectric). */
  public static void finishPage(MRAIDView view) {
    WebView webView = webView(view);
    // Calls the WebViewClient's onPageFinished by hand, then idles the looper so the view's
    // reaction runs.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The ad's script calls mraid.open(url), which the bridge turns into this navigation. */
  @SuppressWarnings("deprecation")
  public static void adNavigates(MRAIDView view, String url) {
    WebView webView = webView(view);
    // The URL goes to shouldOverrideUrlLoading, the same path a page navigation takes, and the
    // idle runs what it posts.
    shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** An activity on screen whose content the given builder makes. */
  public static Activity startActivity(ContentBuilder content) {
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
    Activity activity = controller.get();
    activity.setContentView(content.build(activity));
    // Driving the lifecycle to visible attaches the window; the dispatchAppVisibility call below
    // is still needed for its views to count as visible.
    controller.start().resume().visible();
    // The window manager tells the window it is shown, which gives its views window visibility.
    ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
        "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
    // The 50 ms idle lets layout and work posted by the resume run before the test starts.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    return activity;
  }

  /**
   * Lets the test create its views with the activity as context and keep references to them.
   */
  public interface ContentBuilder {
    View build(Activity activity);
  }
}
