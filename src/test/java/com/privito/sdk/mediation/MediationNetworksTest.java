/*
 * Tests the mediation registry and the adapters it builds for each network id and format. One test
 * runs a whole banner load through BannerAdPool. It checks which client networks the SDK offers in
 * its mediation request, and that a network without fill makes the waterfall fall back to the
 * server's own ad. The other tests call build directly, which looks up the network's
 * MediationConfig and picks a builder by format, then check the status each adapter reports or the
 * InvalidConfigurationException that refuses a bad combination.
 */
package com.privito.sdk.mediation;

import static com.privito.sdk.AdServerRule.finishPage;
import static com.privito.sdk.AdServerRule.mraidView;
import static com.privito.sdk.AdServerRule.runCallbackService;
import static com.privito.sdk.AdServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.privito.sdk.AdServerRule;
import com.privito.sdk.banner.BannerAd;
import com.privito.sdk.banner.BannerAdPool;
import com.privito.sdk.listeners.BannerAdCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The third-party networks: registered, offered to the server, built from its commands. */
@RunWith(RobolectricTestRunner.class)
public class MediationNetworksTest {

    @Rule public final AdServerRule server = new AdServerRule();

    private Activity activity;
    private FrameLayout container;
    /**
     * Callback names in the order they arrive; the first test waits on them.
     */
    private final List<String> bannerEvents = new ArrayList<>();

    @Before
    public void setUp() {
        // container is assigned inside the lambda, so it is set by the time startActivity returns.
        // It fills the root's width and is 150 px tall.
        activity = AdServerRule.startActivity(a -> {
            container = new FrameLayout(a);
            FrameLayout root = new FrameLayout(a);
            root.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
            return root;
        });
    }

    @Test
    public void availableNetworksReachTheServerAndANetworkWithoutFillMovesTheWaterfallOn() throws Exception {
        // The server answers this unit with a client-side network and its placement setting. The
        // adapter for that network reports no fill, which moves the waterfall on to the next ad.
        server.ads.clientNetwork("banner-facebook", "facebook", new JSONObject().put("placement_id", "fb-1"));

        BannerAdPool.load(activity, "banner-facebook", container, BannerSize.BANNER_SIZE_320x50, new BannerAdCallback() {
            @Override public void onAdFailed(BannerAd ad, ResponseStatus status) { bannerEvents.add("failed"); }
            @Override public void onAdLoaded(BannerAd ad) { bannerEvents.add("loaded"); }
            @Override public void onAdClicked(BannerAd ad) { }
            @Override public void onAdOpened(BannerAd ad) { bannerEvents.add("opened"); }
            @Override public void onAdClosed(BannerAd ad) { }
        });
        // The view of the ad that the waterfall falls back to appears in the container. Its page
        // is finished, and the test waits for the opened callback.
        waitFor(() -> mraidView(container) != null);
        finishPage(mraidView(container));
        waitFor(() -> bannerEvents.contains("opened"));

        // The first mediation request lists the client adapters the SDK can run. Each expected id
        // must appear wrapped in quotes, so an id that is only part of a longer one does not
        // count.
        JSONArray offered = server.ads.received("mediation").get(0).json()
                .getJSONObject("inventory").getJSONObject("sdk").getJSONArray("clientAdapters");
        for (String network : new String[] {"facebook", "mopub", "inloco", "chartboost", "nativex", "applifier", "vungle"}) {
            assertTrue(network + " in " + offered, offered.toString().contains("\"" + network + "\""));
        }
        // Delivers the pending reports, so reportClientAd and impression have been received before
        // they are read.
        runCallbackService();
        JSONObject report = server.ads.received("reportClientAd").get(0).json();
        assertEquals("facebook", report.getString("adNetworkId"));
        // The report for the network without fill says EMPTY, while the impression names
        // "privito", the network that filled the slot.
        assertEquals("EMPTY", report.getString("adapterStatus"));
        assertEquals("privito", server.ads.received("impression").get(0).json().getString("adNetworkId"));
    }

    @Test
    public void eachNetworkIdBuildsItsAdaptersWhichReportTheirOutcome() throws Exception {
        // network id, format, server settings, the outcome its adapter reports for the stand-in SDK's answer
        Object[][] cases = {
                {"admob", "banner", settings("adunitid", "a-1"), AdapterStatus.ERROR},
                {"admob_p1", "interstitial", settings("adunitid", "a-1"), AdapterStatus.ERROR},
                {"admob_ntv_app_inst", "native", settings("adunitid", "a-1"), AdapterStatus.EMPTY},
                {"doubleclick-adx_ntv_cont_ads", "native", settings("adunitid", "a-1"), AdapterStatus.EMPTY},
                {"facebook", "banner", settings("placement_id", "f-1"), AdapterStatus.EMPTY},
                {"facebook", "interstitial", settings("placement_id", "f-1"), AdapterStatus.EMPTY},
                {"facebook", "native", settings("placement_id", "f-1"), AdapterStatus.EMPTY},
                {"mopub", "banner", settings("adunitid", "m-1"), AdapterStatus.EMPTY},
                {"mopub", "interstitial", settings("adunitid", "m-1"), AdapterStatus.EMPTY},
                {"mopub", "native", settings("adunitid", "m-1"), AdapterStatus.EMPTY},
                {"chartboost", "interstitial", settings("app_id", "c-1", "signature", "s-1", "location", "Default"), AdapterStatus.ERROR},
                {"nativex", "interstitial", settings("app_id", "n-1", "placement", "Level"), AdapterStatus.EMPTY},
                {"nativex", "video", settings("app_id", "n-1", "placement", "Video"), AdapterStatus.EMPTY},
                {"applifier", "video", settings("gameid", "u-1", "zoneid", "rewarded"), AdapterStatus.ERROR},
                {"vungle", "video", settings("app_id", "v-1"), AdapterStatus.EMPTY},
        };
        // Each case builds a new adapter with its own listener, loads it and waits until the
        // listener has finished. Its failStatus must equal the expected outcome, and the failure
        // message names the id and format.
        for (Object[] c : cases) {
            String id = (String) c[0];
            String format = (String) c[1];
            RecordingListener listener = new RecordingListener();
            MediationAdapter adapter = build(id, format, (Map<String, String>) c[2], listener);
            adapter.loadAd();
            waitFor(listener::finished);
            assertEquals(id + " " + format, c[3], listener.failStatus);
        }
    }

    @Test
    public void formatsANetworkLacksAndMissingSettingsAreRefused() throws Exception {
        // Each row gives a network id, a format and one settings key with its value. A format the
        // network has no adapter for, a required key that is missing, or an unknown id must each
        // make build throw InvalidConfigurationException.
        String[][] refused = {
                {"chartboost", "banner", "app_id", "c-1"},
                {"applifier", "interstitial", "gameid", "u-1"},
                {"mopub", "video", "adunitid", "m-1"},
                {"admob", "native", "adunitid", "a-1"},
                {"vungle", "video", "other", "v-1"},
                {"unknown-network", "banner", "adunitid", "x"},
        };
        for (String[] r : refused) {
            try {
                build(r[0], r[1], settings(r[2], r[3]), new RecordingListener());
                fail(r[0] + " " + r[1] + " was built");
            } catch (InvalidConfigurationException expected) {
                // refused, as the waterfall expects
            }
        }
    }

    @Test
    public void chartboostTakesOnlyOneAppIdPerProcess() throws Exception {
        // The first build in the process starts Chartboost with its app id; the case of the id does not count.
        build("chartboost", "interstitial", settings("app_id", "c-1", "signature", "s-1", "location", "A"), new RecordingListener());
        // The same app id in another case, with a different signature and location, is accepted.
        build("chartboost", "interstitial", settings("app_id", "C-1", "signature", "S-1", "location", "B"), new RecordingListener());
        try {
            // A different app id is refused with exactly this message.
            build("chartboost", "interstitial", settings("app_id", "c-2", "signature", "s-1", "location", "A"), new RecordingListener());
            fail("a second app id was accepted");
        } catch (InvalidConfigurationException expected) {
            assertEquals("Chartboost works only with one app ID.", expected.getMessage());
        }
    }

    /**
     * Looks up the config for the id, which throws for an unknown id, and wraps the settings into
     * request data with a 320x50 size. It then dispatches on format: any format other than banner,
     * interstitial or video builds a native adapter, so a misspelt format in a case ends up as
     * native.
     */
    private MediationAdapter build(String id, String format, Map<String, String> settings, RecordingListener listener)
            throws InvalidConfigurationException {
        MediationConfig config = MediationAdapterRegistry.getMediationConfig(id);
        AdRequestData data = new AdRequestData.Builder()
                .setBannerSize(BannerSize.BANNER_SIZE_320x50)
                .setServerParameters(settings)
                .build();
        switch (format) {
            case "banner":
                return config.buildBannerAdAdapter(activity, container, data, listener, MediationLogger.LOGGER);
            case "interstitial":
                return config.buildInterstitialAdAdapter(activity, data, listener, MediationLogger.LOGGER);
            case "video":
                return config.buildVideoAdAdapter(activity, data, true, listener, MediationLogger.LOGGER);
            default:
                return config.buildNativeAdAdapter(activity, id, data, false, listener, MediationLogger.LOGGER);
        }
    }

    /**
     * Pairs consecutive arguments into a map, so settings("a", "1", "b", "2") gives {a=1, b=2}. A
     * repeated key keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException at
     * the last key.
     */
    static Map<String, String> settings(String... keysAndValues) {
        Map<String, String> settings = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            settings.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return settings;
    }
}
