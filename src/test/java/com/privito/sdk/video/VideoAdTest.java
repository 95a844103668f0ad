package com.privito.sdk.video;

import static com.privito.sdk.AdServerRule.advance;
import static com.privito.sdk.AdServerRule.runCallbackService;
import static com.privito.sdk.AdServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.mobile.bizo.memePhoto.R;
import com.privito.sdk.AdServerRule;
import com.privito.sdk.listeners.VideoAdCallback;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.nativead.NativeServerRule;
import com.privito.sdk.utils.MediaStorage;
import com.privito.sdk.vast.VASTActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.PrivitoNativePart;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

  @Rule public final NativeServerRule server = new NativeServerRule();

  private Activity activity;
  private final List<String> events = new ArrayList<>();

  private final VideoAdCallback callback = new VideoAdCallback() {
    @Override public void onAdLoaded(VideoAd ad) { events.add("loaded"); }
    @Override public void onAdFailed(VideoAd ad, ResponseStatus reason) { events.add("failed " + reason); }
    @Override public void onAdOpened(VideoAd ad) { events.add("opened"); }
    @Override public void onAdClosed(VideoAd ad) { events.add("closed"); }
    @Override public void onAdClicked(VideoAd ad) { events.add("clicked"); }
    @Override public void onAdCompleted(VideoAd ad) { events.add("completed"); }
  };

  @Before
  public void setUp() {
    activity = AdServerRule.startActivity(a -> new FrameLayout(a));
  }

  @Test
  public void videoAdIsPreparedFromVastShownAndItsCompletionReported() throws Exception {
    VideoAd ad = VideoAdPool.load(activity, "video-1", false, callback);
    waitFor(() -> !events.isEmpty());
    assertEquals(Arrays.asList("loaded"), events);

    // The video file was cached before the ad said it is ready; it plays from the cache.
    String cached = new MediaStorage(activity).getCachedUrl(PrivitoNativePart.BASE + "/video/video-1.mp4");
    assertNotNull(cached);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(cached)),
        new ShadowMediaPlayer.MediaInfo(10_000, 0));

    ad.showAd();
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(VASTActivity.class.getName(), intent.getComponent().getClassName());
    ActivityController<VASTActivity> player = Robolectric.buildActivity(VASTActivity.class, intent).setup();
    View close = player.get().findViewById(R.id.amp_vast_close);
    assertEquals("no close button before the end when the ad says so", View.GONE, close.getVisibility());
    advance(Duration.ofMillis(100));
    assertTrue(events.toString(), events.contains("opened"));

    advance(Duration.ofSeconds(11));
    assertTrue(events.toString(), events.contains("completed"));
    assertEquals(View.VISIBLE, close.getVisibility());
    runCallbackService();
    waitFor(() -> server.ads.received("videoCompleted").size() == 1);
    waitFor(() -> server.natives.received("/track/complete").size() == 1
        && server.natives.received("/track/midpoint").size() == 1
        && server.natives.received("/track/impression").size() == 1);

    close.performClick();
    advance(Duration.ofMillis(10));
    assertTrue(player.get().isFinishing());
    assertTrue(events.toString(), events.contains("closed"));
  }

  @Test
  public void videoAdWithoutPlayableVastFails() throws Exception {
    server.ads.withoutFill("video-empty");
    VideoAdPool.load(activity, "video-empty", true, callback);
    waitFor(() -> !events.isEmpty());
    assertEquals(Arrays.asList("failed EMPTY"), events);
  }
}
