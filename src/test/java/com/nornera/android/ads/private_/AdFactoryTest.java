/*
 * Checks AdFactory in two ways: it turns JSON into typed ads and rejects those that fail
 * validation, and it saves the config carried by an error so that a later error for the same ad
 * type and unit can restore it.
 */
package com.nornera.android.ads.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.nornera.android.ads.AdType;
import com.nornera.android.ads.core.BaseConfig;
import com.nornera.android.ads.core.DisplayConfig;
import com.nornera.android.ads.exception.AdvertisementException;
import com.nornera.android.core.exception.InvalidMappingException;
import com.nornera.android.core.exception.NorneRaException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdFactoryTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void parsesEachTypeAndRefusesIncompleteAds() throws Exception {
    // The title, click URL and rating of a complete native ad are read into the
    // NativeAdvertisement.
    NativeAdvertisement nativeAd = AdFactory.fromJson(new JSONObject(
        "{\"id\": \"n1\", \"title\": \"Shoes\", \"click_url\": \"https://shop.example/c\", \"rating\": 4.5}"), AdType.NATIVE);
    assertEquals("Shoes", nativeAd.getTitle());
    assertEquals(4.5, nativeAd.getRating(), 0);

    CustomAdvertisement custom = AdFactory.fromJson(new JSONObject("{\"id\": \"c1\", \"cf\": {\"color\": \"red\"}}"), AdType.CUSTOM);
    assertEquals("red", custom.getCustomFields().getString("color"));
    // Serialising the ad back keeps the custom fields under cf and writes no iurl key, since none
    // was given.
    JSONObject saved = custom.parseToJSON();
    assertTrue(saved.has("cf") && !saved.has("iurl"));

    try {
      // A display banner with only an id fails, and the parser's AdvertisementException becomes
      // the cause of the InvalidMappingException.
      AdFactory.fromJson(new JSONObject("{\"id\": \"d1\"}"), AdType.DISPLAY_BANNER_SMALL);
      fail();
    } catch (InvalidMappingException e) {
      assertTrue(e.getCause() instanceof AdvertisementException);
    }
    try {
      // A native ad with a numeric title and an ftp click URL is refused in the same way.
      AdFactory.fromJson(new JSONObject("{\"id\": \"n2\", \"title\": 5, \"click_url\": \"ftp://x\"}"), AdType.NATIVE);
      fail();
    } catch (InvalidMappingException expected) {
    }
  }

  @Test
  public void savesTheConfigOfAnErrorAndRestoresItLater() throws Exception {
    AdConfig banner = new AdConfig(AdType.DISPLAY_BANNER_SMALL, "unit-1", false);
    NorneRaException withConfig = new NorneRaException("no fill");
    withConfig.setExtras(new JSONObject("{\"config\": {\"refresh\": 30}}"));
    // The config object in the extras is stored for this type and unit and returned as a
    // DisplayConfig.
    DisplayConfig saved = AdFactory.restoreConfig(context, withConfig, banner);
    assertEquals(30, saved.getJson().getInt("refresh"));

    // An error without extras falls back to the config saved just above, so these two steps must
    // stay in this order.
    BaseConfig restored = AdFactory.restoreConfig(context, new NorneRaException("no fill"), banner);
    assertTrue(restored instanceof DisplayConfig);
    assertEquals(30, restored.getJson().getInt("refresh"));

    // Another ad unit, or a native placement, has no stored config.
    assertNull(AdFactory.restoreConfig(context, new NorneRaException("x"), new AdConfig(AdType.NATIVE, "unit-1", false)));
    // Notification ads never save one.
    assertNull(AdFactory.saveConfig(context, withConfig.getExtras(), new AdConfig(AdType.NOTIFICATION, "unit-2", false)));
    assertNull(AdFactory.restoreConfig(context, new NorneRaException("x"), new AdConfig(AdType.NOTIFICATION, "unit-2", false)));
  }
}
