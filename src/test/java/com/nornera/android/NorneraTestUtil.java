/*
 * startServer adds every given part to a StubServer on the fixed port and returns it already
 * started, so the caller must stop it; await is the polling wait the other tests use after
 * asynchronous calls.
 */
package com.nornera.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import stubs.server.StubServer;

/** Waits for the SDK's background work, letting the main looper run meanwhile. */
public final class NorneraTestUtil {

  private NorneraTestUtil() {
  }

  /** Starts a stand-in server on the settings' port, waiting while another test run holds it. */
  public static StubServer startServer(StubServer.Part... parts) throws Exception {
    StubServer server = new StubServer(StubServer.PORT);
    for (StubServer.Part part : parts) {
      server.with(part);
    }
    return server.start();
  }

  /**
   * Checks about every 20 ms for up to 10 s of real time, running the due main-looper tasks before
   * each check, and fails the test naming what if time runs out.
   */
  public static void await(String what, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return;
      }
      Thread.sleep(20);
    }
    fail("Timed out waiting for " + what);
  }
}
