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
    long end = System.currentTimeMillis() + 120_000;
    while (server == null) {
      try {
        server = new StubServer(StubServer.PORT).with(ads).with(natives).start();
      } catch (java.net.BindException e) {
        if (System.currentTimeMillis() > end) {
          throw e;
        }
        Thread.sleep(200);
      }
    }
    Application app = RuntimeEnvironment.getApplication();
    EndpointMap.setHandshakeUrl(app.getString(R.string.privito_handshake_url));
  }

  @Override
  protected void after() {
    server.stop();
  }
}
