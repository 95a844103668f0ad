/*
 * JUnit rule that starts the local stub server on its fixed port before each test, with the ad
 * part and the native part, and stops it afterwards. Before the test runs it also sets the SDK's
 * handshake URL from the app's string resource, so all requests reach this server.
 */
package com.privito.sdk.nativead;

import android.app.Application;

import com.mobile.bizo.memePhoto.R;
import com.privito.sdk.banner.EndpointMap;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import stubs.server.PrivitoAdPart;
import stubs.server.PrivitoNativePart;
import stubs.server.StubServer;

/** The stand-in ad server with its native part, privito pointed at it as the app's setting says. */
public class NativeServerRule extends ExternalResource {

  public final PrivitoAdPart ads = new PrivitoAdPart();
  public final PrivitoNativePart natives = new PrivitoNativePart();
  private StubServer server;

  @Override
  protected void before() throws Throwable {
    server = new StubServer(StubServer.PORT).with(ads).with(natives).start();
    Application app = RuntimeEnvironment.getApplication();
    EndpointMap.setHandshakeUrl(app.getString(R.string.privito_handshake_url));
  }

  /**
   * Runs the main looper until the condition holds. Loads may take long on a busy machine (each
   * request first looks for the advertising id), so this waits up to a minute.
   */
  public static void waitLong(java.util.concurrent.Callable<Boolean> condition) throws Exception {
    // Deadline for the poll; once it has passed the test fails instead of spinning forever.
    long end = System.currentTimeMillis() + 60_000;
    while (!condition.call()) {
      // Idling the main looper runs the callbacks posted to it between checks.
      org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
      if (System.currentTimeMillis() > end) {
        org.junit.Assert.fail("condition not met in time");
      }
      Thread.sleep(5);
    }
    // One last idle after success drains anything posted by the step that met the condition.
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  @Override
  protected void after() {
    server.stop();
  }
}
