package com.privito.sdk.mediation;

import static com.nornera.android.NorneraTestUtil.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornera.android.NorneraTestUtil;
import com.nornera.android.ads.AdView;
import com.privito.sdk.nativead.NativeAdView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import stubs.server.NorneraAdServerPart;
import stubs.server.NorneraServer;
import stubs.server.StubServer;

/** The "inloco" network: banners, interstitials and native ads through the nornera ads API. */
@RunWith(RobolectricTestRunner.class)
public class NorneRaMediationTest {

    private final NorneraServer nornera = new NorneraServer();
    private final NorneraAdServerPart adServer = new NorneraAdServerPart().withoutFill("unit-empty");
    private StubServer server;
    private Activity activity;
    private FrameLayout container;

    @Before
    public void setUp() throws Exception {
        server = NorneraTestUtil.startServer(nornera, adServer);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void bannerLoadsFromTheAdServerAndShowsInTheContainer() throws Exception {
        RecordingListener listener = new RecordingListener();
        BannerMediationAdapter adapter = config().buildBannerAdAdapter(activity, container,
                data(BannerSize.BANNER_SIZE_728x90, "unit-banner"), listener, MediationLogger.LOGGER);

        adapter.loadAd();
        await("banner", listener::finished);

        assertEquals("loaded", listener.events.get(0));
        AdView adView = (AdView) container.getChildAt(0);
        assertTrue(adView.getChildAt(0) instanceof WebView);
        JSONObject request = adServer.getRequests().get(0);
        assertEquals("key-1", request.getString("ads_key"));
        assertEquals("unit-banner", request.getString("ad_unit_id"));
        assertEquals("display_banner_tablet", request.getString("type"));
        adapter.registerImpression();
        assertEquals("show", listener.events.get(1));
    }

    @Test
    public void interstitialLoadsShowsAndCloses() throws Exception {
        RecordingListener listener = new RecordingListener();
        InterstitialMediationAdapter adapter = config().buildInterstitialAdAdapter(activity,
                data(BannerSize.BANNER_SIZE_INTERSTITIAL, "unit-interstitial"), listener, MediationLogger.LOGGER);

        adapter.loadAd();
        await("interstitial", listener::finished);
        assertTrue(listener.events.contains("loaded"));

        adapter.showAd();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(listener.events.contains("show"));
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("close", listener.events.get(listener.events.size() - 1));
        assertEquals("display_interstitial", adServer.getRequests().get(0).getString("type"));
    }

    @Test
    public void nativeAdLoadsItsImagesRendersAndReportsImpressionAndClick() throws Exception {
        RecordingListener listener = new RecordingListener();
        NativeMediationAdapter adapter = config().buildNativeAdAdapter(activity, "inloco",
                data(BannerSize.BANNER_SIZE_320x50, "unit-native"), false, listener, MediationLogger.LOGGER);
        assertEquals(MediationAdapterRegistry.INLOCO_NATIVE_UNIQUE_ID, adapter.getUniqueId());

        adapter.loadAd();
        await("native", listener::finished);
        assertTrue(listener.events.contains("loaded"));

        NativeAdView view = new NativeAdView(activity) { };
        TextView title = new TextView(activity);
        ImageView icon = new ImageView(activity);
        view.addView(title);
        view.addView(icon);
        view.setTitleView(title);
        view.setIconView(icon);
        container.addView(view);
        adapter.renderAdView(view, new VisibilityChecker() {
            @Override
            public boolean isVisible(View v, VisibilityOptions options) {
                return true;
            }
        }, new ImpressionOptions.Builder().build());
        assertEquals("Ad for unit-native", view.getTitleView().getText().toString());
        assertNotNull(view.getIconView().getDrawable());

        for (int i = 0; i < 10 && !listener.events.contains("show"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        assertTrue(listener.events.contains("show"));
        await("impression event", () -> !nornera.getAdEvents().isEmpty());
        assertEquals("impression", nornera.getAdEvents().get(0).getString("event"));

        view.getClickableViews().get(0).performClick();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertTrue(opened.getDataString().contains("/click/"));
        assertEquals("clicked", listener.events.get(listener.events.size() - 1));
    }

    @Test
    public void noFillIsEmptyAndAnUnreachableServerIsAnError() throws Exception {
        RecordingListener empty = new RecordingListener();
        config().buildBannerAdAdapter(activity, container, data(BannerSize.BANNER_SIZE_320x50, "unit-empty"),
                empty, MediationLogger.LOGGER).loadAd();
        await("no fill", empty::finished);
        assertEquals(AdapterStatus.EMPTY, empty.failStatus);
        assertEquals(0, container.getChildCount());

        server.stop();
        server = null;
        RecordingListener unreachable = new RecordingListener();
        config().buildInterstitialAdAdapter(activity, data(BannerSize.BANNER_SIZE_INTERSTITIAL, "unit-interstitial"),
                unreachable, MediationLogger.LOGGER).loadAd();
        await("network error", unreachable::finished);
        assertEquals(AdapterStatus.ERROR, unreachable.failStatus);
    }

    private static MediationConfig config() throws InvalidConfigurationException {
        return MediationAdapterRegistry.getMediationConfig("inloco");
    }

    private static AdRequestData data(BannerSize size, String adUnitId) throws InvalidConfigurationException {
        Map<String, String> settings = MediationNetworksTest.settings("app_id", "key-1", "ad_unit_id", adUnitId);
        return new AdRequestData.Builder().setBannerSize(size).setServerParameters(settings).build();
    }
}
