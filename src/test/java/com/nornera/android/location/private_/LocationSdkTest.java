/*
 * Drives the location SDK against a local StubServer holding a NorneraServer part. It resets the
 * SDK's static state and then calls either the init entry point or the config fetch directly.
 * Afterwards it checks which modules became active, what configuration was stored and what
 * requests reached the server. That work finishes on other threads, so results are awaited through
 * NorneraTestUtil.await rather than asserted at once. Each test gets a fresh server in setUp,
 * which tearDown stops.
 */
package com.nornera.android.location.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nornera.android.NorneraTestUtil;
import com.nornera.android.core.Environment;
import com.nornera.android.core.Module;
import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.config.ConfigurationModel;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.location.InLoco;
import com.nornera.android.location.InLocoOptions;
import com.nornera.android.location.geofencing.GeofenceMonitor;
import com.nornera.android.location.private_.SdkModules.ModuleRegistry;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.NorneraServer;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LocationSdkTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private NorneraServer nornera;
  private StubServer server;

  /** The SDK keeps its state in statics; each test starts it afresh. */
  static void resetSdk(Context context) throws Exception {
    // The flag and INSTANCE are private statics, hence reflection; clearing them lets init run
    // again and keeps the next access from reusing the previous test's config handler.
    Field initialized = SdkInitializer.class.getDeclaredField("initialized");
    initialized.setAccessible(true);
    initialized.set(null, false);
    Field instance = LocationConfigHandler.class.getDeclaredField("INSTANCE");
    instance.setAccessible(true);
    ((AtomicReference<?>) instance.get(null)).set(null);
    // Each module is made valid again and inactive, so neither an invalidation, as in the test
    // without credentials, nor a module started by an earlier test carries over.
    for (Module module : ModuleRegistry.allModules) {
      module.setValid();
      module.setInactive();
    }
    Environment.CoreModulesManager.STORAGE.setInactive();
    ModuleRegistry.indoorMap.setInactive();
    // The options object comes from getInstance and outlives a test, so the key, maps credentials
    // and tracking flag an earlier test set are cleared here.
    InLocoOptions.getInstance(context).setLocationKey(null).setMapsCredentials(null, null)
        .setLocationTrackingEnabled(false);
  }

  @Before
  public void setUp() throws Exception {
    resetSdk(context);
    nornera = new NorneraServer();
    // A new NorneraServer per test keeps the recorded requests and the served configs apart
    // between tests.
    server = NorneraTestUtil.startServer(nornera);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void initStartsModulesAndFetchesConfig() throws Exception {
    // Config and geofences are registered under loc-key, the same key init is given below.
    nornera.setLocationConfig("loc-key", new JSONObject(
        "{\"scan_config\": {\"gps_scan_timeout\": 12345, \"net_prov_enabled\": false},"
            + " \"loc_config\": {\"th_loc_fail\": 7}}"));
    nornera.setGeofences("loc-key", new JSONArray("[{\"id\": \"g1\"}]"));
    InLoco.init(context, InLocoOptions.getInstance(context).setLocationKey("loc-key").setLocationTrackingEnabled(true));

    // The config is saved once taken in: a new copy reads it back.
    NorneraTestUtil.await("the saved config", () -> new LocationSdkConfig(context).getScanConfig().getGpsScanTimeout() == 12345);
    assertEquals(12345, LocationConfigHandler.getScanConfig(context).getGpsScanTimeout());
    NorneraTestUtil.await("the modules", () -> ModuleRegistry.sdk.isActive() && ModuleRegistry.location.isActive());
    assertTrue(ModuleRegistry.configurableModels.isActive());
    // With tracking enabled and a client id, geofencing starts and fetches the app's geofences.
    NorneraTestUtil.await("the geofences", () -> GeofenceMonitor.getGeofences() != null);
    assertEquals("g1", GeofenceMonitor.getGeofences().getJSONObject(0).getString("id"));
    assertTrue(ModuleRegistry.geofencing.isActive());
    // Both sections of the served JSON are applied: net_prov_enabled false in scan_config and
    // th_loc_fail 7 in loc_config.
    assertFalse(LocationConfigHandler.getScanConfig(context).isNetworkProviderEnabled());
    assertEquals(7, LocationConfigHandler.getLocationConfig(context).getThLocFail());
    // Keys the server left out keep their defaults.
    assertEquals(30000, LocationConfigHandler.getScanConfig(context).getWifiScanTimeout() * 2);
    // The first request the server recorded carries the location key as app_id and the session id
    // held in SdkModules.sessionId.
    JSONObject request = new JSONObject(nornera.getReceived().get(0));
    assertEquals("loc-key", request.getString("app_id"));
    assertEquals(SdkModules.sessionId, request.getString("session_id"));
  }

  @Test
  public void initWithoutCredentialsInvalidatesTheSdk() throws Exception {
    // resetSdk cleared the location key, so init has no credentials and marks sdk and location
    // invalid before returning; the sleep gives any request time to arrive before checking that
    // none did.
    InLoco.init(context, InLocoOptions.getInstance(context));
    assertFalse(ModuleRegistry.sdk.isValid());
    assertFalse(ModuleRegistry.location.isValid());
    Thread.sleep(200);
    assertTrue(nornera.getReceived().isEmpty());
  }

  @Test
  public void refusedConfigFetchKeepsDefaults() throws Exception {
    // No config is registered for unknown-app, so the server refuses the fetch; fetch returns true
    // here and the answer comes later through the listener.
    SdkCredentials.initAuthentication(context, "unknown-app");
    final AtomicReference<Object> outcome = new AtomicReference<>();
    assertTrue(LocationConfigHandler.fetch(context, new RequestListener<ConfigurationModel>() {
      @Override
      public void onRequestFinished(ConfigurationModel result) {
        outcome.set(result);
      }

      @Override
      public void onRequestFailed(NorneRaException exception) {
        outcome.set(exception);
      }
    }));
    NorneraTestUtil.await("the answer", () -> outcome.get() != null);
    assertTrue(outcome.get() instanceof NorneRaException);
    // After the refusal the GPS scan timeout is still its default of 30000.
    assertEquals(30000, LocationConfigHandler.getScanConfig(context).getGpsScanTimeout());
  }
}
