/*
 * Tests VAST parsing and model building against documents from the native part of the test server.
 * Vast.process parses the XML, follows wrappers over HTTP and returns null when there is no usable
 * ad. VastModel.Processor.prepare then picks the media file, icon and companion, and gathers the
 * tracking, click and impression URLs. The last test covers how macros in tracking URLs are
 * filled.
 */
package com.privito.sdk.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privito.sdk.nativead.NativeServerRule;
import com.privito.sdk.vast.domain.CompanionAdPicker;
import com.privito.sdk.vast.domain.IconPicker;
import com.privito.sdk.vast.domain.MacroUrlBuilder;
import com.privito.sdk.vast.domain.MediaPicker;
import com.privito.sdk.vast.domain.TrackingEvent;
import com.privito.sdk.vast.domain.Vast;
import com.privito.sdk.vast.domain.VastModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.server.PrivitoNativePart;

@RunWith(RobolectricTestRunner.class)
public class VastTest {

  @Rule public final NativeServerRule server = new NativeServerRule();

  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Gives null whenever parsing fails, so a test can assert a missing model; the media and
   * companion pickers use the application context.
   */
  private VastModel model(String xml) {
    Vast vast = Vast.process(xml);
    return vast == null ? null
        : VastModel.Processor.prepare(vast, new MediaPicker(context), new IconPicker(), new CompanionAdPicker(context));
  }

  /**
   * Collects the tracking URLs of one event type; in these tests 12 is the complete event.
   */
  private static List<String> urls(VastModel model, int eventType) {
    List<String> result = new ArrayList<>();
    for (TrackingEvent event : model.trackings) {
      if (event.eventType == eventType) {
        result.add(event.url);
      }
    }
    return result;
  }

  @Test
  public void inlineAdGivesItsVideoTrackingClicksAndIcon() {
    // A second file the platform can't play is passed over.
    String xml = PrivitoNativePart.vast("v1", "").replace("<MediaFiles>",
        "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/x-flv\" width=\"320\" height=\"180\">http://x/a.flv</MediaFile>");
    VastModel model = model(xml);
    assertNotNull(model);
    assertEquals(PrivitoNativePart.BASE + "/video/v1.mp4", model.mediaModel.mediaUrl);
    assertTrue(model.mediaModel.isVastEventSubscriberRequired());
    assertEquals(PrivitoNativePart.BASE + "/landing?adPlace=v1", model.clickThroughUrl);
    assertEquals(1, model.clickTrackingUrls.size());
    assertEquals(1, model.impressionUrls.size());
    assertEquals(1, urls(model, 12).size()); // complete
    assertEquals(Integer.valueOf(1000), model.iconModel.offset);
    assertTrue(model.iconModel.html.contains("adchoice.png"));
  }

  @Test
  public void wrapperIsFollowedAndItsTrackingAddedToTheInlineAd() {
    String wrapper = "<VAST version=\"3.0\"><Ad id=\"w\"><Wrapper><AdSystem>w</AdSystem>"
        + "<VASTAdTagURI>" + PrivitoNativePart.BASE + "/vast/wrapped</VASTAdTagURI>"
        + "<Impression>http://127.0.0.1:8765/privito/native/track/wrapper-impression</Impression>"
        + "<Creatives><Creative><Linear><TrackingEvents>"
        + "<Tracking event=\"complete\">http://127.0.0.1:8765/privito/native/track/wrapper-complete</Tracking>"
        + "</TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST>";
    VastModel model = model(wrapper);
    assertNotNull(model);
    assertEquals(PrivitoNativePart.BASE + "/video/wrapped.mp4", model.mediaModel.mediaUrl);
    // Wrapper and inline URLs are merged: one impression from each gives 2, and the same holds for
    // the complete tracking.
    assertEquals(2, model.impressionUrls.size());
    assertEquals(2, urls(model, 12).size());
    // The wrapped tag is fetched from the server exactly once.
    assertEquals(1, server.natives.received("/vast/wrapped").size());
  }

  @Test
  public void documentsWithoutAPlayableAdGiveNothing() {
    assertNull(Vast.process("not xml"));
    assertNull(Vast.process("<VAST version=\"3.0\"></VAST>"));
    // An inline ad without a title is no ad.
    assertNull(Vast.process(PrivitoNativePart.vast("v2", "").replaceAll("<AdTitle>.*</AdTitle>", "")));
    // A wrapper whose tag can't be fetched.
    assertNull(Vast.process("<VAST><Ad><Wrapper><VASTAdTagURI>" + PrivitoNativePart.BASE
        + "/missing</VASTAdTagURI></Wrapper></Ad></VAST>"));
    // Only files the platform can't play.
    assertNull(model(PrivitoNativePart.vast("v3", "").replace("video/mp4", "video/x-flv")));
  }

  @Test
  public void trackingUrlMacrosAreFilled() {
    // 3,723,045 ms is 3,723 s and 45 ms, that is 1 h 2 min 3 s, written as 01:02:03.045; the asset
    // URL is percent-encoded with the space as %20, and the cache buster is eight digits.
    String url = MacroUrlBuilder.forUrl("http://t/?pos=[CONTENTPLAYHEAD]&asset=[ASSETURI]&cb=[CACHEBUSTING]")
        .setPosition(3_723_045)
        .setAssetUrl("http://v/a b.mp4")
        .build();
    assertTrue(url, url.startsWith("http://t/?pos=01:02:03.045&asset=http%3A%2F%2Fv%2Fa%20b.mp4&cb="));
    assertTrue(url, url.matches(".*cb=\\d{8}$"));
  }
}
