/*
 * Starts one StubServer with the given UsersContentPart on the fixed StubServer.PORT, and makes
 * in-memory JPEG bytes for photos and files.
 */
package com.mobile.bizo.tattoolibrary.social;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import stubs.server.StubServer;
import stubs.server.UsersContentPart;

/** The stand-in server for these tests, on the settings' port (waiting while another run holds it). */
final class SocialTestServer {
  private SocialTestServer() {
  }

  static StubServer start(UsersContentPart part) throws Exception {
    return new StubServer(StubServer.PORT).with(part).start();
  }

  /**
   * A new TYPE_INT_RGB image is all zeros, so these bytes encode a black w-by-h JPEG.
   */
  static byte[] jpeg(int w, int h) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
    return out.toByteArray();
  }
}
