/*
 * Robolectric tests run Communication's synchronous, asynchronous, timed and thread-limited paths
 * against a NorneraServer started through NorneraTestUtil. That server knows one maps client and
 * retail r1 with map m0, and it counts requests per path so the tests can check how many token and
 * map calls each flow makes. An extra route for slow.test replies only after 1.5 seconds, well
 * past the 200 ms timeouts, and it keeps threads busy in the queue test. Clearing the cache in
 * setUp keeps answers cached by one test from hiding server hits in another.
 */
package com.nornera.android.core.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.nornera.android.NorneraTestUtil;
import com.nornera.android.core.communication.builders.HttpRequestBuilder;
import com.nornera.android.core.communication.cache.CacheManager;
import com.nornera.android.core.communication.exception.NetworkException;
import com.nornera.android.core.communication.exception.TimeoutException;
import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.communication.util.RestfulMethod;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.exception.NorneRaUnhandledException;
import com.nornera.android.location.exception.RetailNotFoundException;
import com.nornera.android.location.models.RetailMap;
import com.nornera.android.location.private_.ApiEndpoints;
import com.nornera.android.location.private_.RetailRequests;
import com.nornera.android.location.private_.SdkCredentials;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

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
public class CommunicationTest {

  /**
   * Request paths as nornera.hits counts them, without scheme.
   */
  private static final String RETAIL_MAPS = "maps.geoservice.example/api/v1/retails/r1/retail_maps";
  private static final String TOKEN = "maps.geoservice.example/api/v1/oauth/token";

  private final Context context = RuntimeEnvironment.getApplication();
  private NorneraServer nornera;
  private StubServer server;

  @Before
  public void setUp() throws Exception {
    nornera = new NorneraServer().addMapsClient("maps-key", "maps-secret")
        .addRetailMap("r1", "m0", 0, "<svg width=\"10\" height=\"10\"></svg>");
    // The reply comes 1.5 seconds late, longer than any 200 ms timeout used below. An interrupt
    // cuts the wait short, but the reply is still sent.
    server = NorneraTestUtil.startServer(nornera, stub -> stub.route("/nornera/slow.test/", exchange -> {
      try {
        Thread.sleep(1500);
      } catch (InterruptedException ignored) {
      }
      StubServer.send(exchange, 200, "application/json", "{}");
    }));
    CacheManager.getInstance(context).clear();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private HttpRequestBuilder<JSONObject> mapsRequest(AuthenticationToken token) {
    HttpRequestBuilder<JSONObject> builder =
        new HttpRequestBuilder<>(context, ApiEndpoints.getRetailMaps("r1"), DataConverter.JSON);
    // The authentication builder holds the passed token, so requests built with the same token
    // reuse it and update it.
    builder.setAuthenticationBuilder(Communication.getBaseAuthenticationBuilder(context, token));
    return builder;
  }

  @Test
  public void syncRequestAuthenticatesFirstAndConverts() throws Exception {
    // The token starts without a value, so the first request fetches one: one token hit.
    AuthenticationToken token = new AuthenticationToken(ApiEndpoints.oauthToken, "maps-key", "maps-secret");
    JSONObject maps = Communication.executeSync(mapsRequest(token));
    assertEquals("m0", maps.getJSONArray("retail_maps").getJSONObject(0).getString("id"));
    assertTrue(token.getToken() != null && !token.getToken().isEmpty());
    assertEquals(1, nornera.hits(TOKEN));
  }

  @Test
  public void unauthorizedReauthenticatesOnceThenFails() throws Exception {
    AuthenticationToken token = new AuthenticationToken(ApiEndpoints.oauthToken, "maps-key", "maps-secret");
    Communication.executeSync(mapsRequest(token));
    // Counts so far are 1 token and 1 maps request. The stale token's 401 adds a maps hit, then a
    // token hit, then the successful retry: 2 tokens and 3 maps.
    nornera.expireTokens();
    // A 401 with a stale token: one new token, then the retry succeeds.
    Communication.executeSync(mapsRequest(token));
    assertEquals(2, nornera.hits(TOKEN));
    assertEquals(3, nornera.hits(RETAIL_MAPS));

    // Credentials the server refuses: the token request fails and nothing is retried.
    AuthenticationToken wrong = new AuthenticationToken(ApiEndpoints.oauthToken, "maps-key", "bad");
    // The stale token forces a 401 first (maps 4), then a token request that the server refuses
    // (token 3). No maps request follows.
    wrong.setToken("stale");
    try {
      Communication.executeSync(mapsRequest(wrong));
      fail();
    } catch (NorneRaException expected) {
      assertEquals(3, nornera.hits(TOKEN));
      assertEquals(4, nornera.hits(RETAIL_MAPS));
    }
  }

  @Test
  public void asyncRequestReportsErrorTypesAndTimeouts() throws Exception {
    // The server's error type becomes the location SDK's exception.
    SdkCredentials.initLocationModel(context, "maps-key", "maps-secret");
    final AtomicReference<Object> outcome = new AtomicReference<>();
    RetailRequests.getRetailMaps(context, "unknown", new RequestListener<List<RetailMap>>() {
      @Override
      public void onRequestFinished(List<RetailMap> result) {
        outcome.set(result);
      }

      @Override
      public void onRequestFailed(NorneRaException exception) {
        outcome.set(exception);
      }
    });
    NorneraTestUtil.await("the error", () -> outcome.get() != null);
    assertTrue(outcome.get() instanceof RetailNotFoundException);

    final AtomicReference<NorneRaException> timeout = new AtomicReference<>();
    // The last argument of executeAsync is a 200 ms timeout, far shorter than the slow route's 1.5
    // second reply.
    HttpRequestBuilder<JSONObject> slow = new HttpRequestBuilder<>(context,
        RestfulMethod.get("http://slow.test/"), DataConverter.JSON);
    RequestHandle<JSONObject> handle = Communication.executeAsync(slow, new RequestListener<JSONObject>() {
      @Override
      public void onRequestFinished(JSONObject result) {
        fail("finished after the timeout");
      }

      @Override
      public void onRequestFailed(NorneRaException exception) {
        timeout.set(exception);
      }
    }, 200);
    NorneraTestUtil.await("the timeout", () -> timeout.get() != null);
    assertTrue(timeout.get() instanceof TimeoutException);
    // Timing out also ends the request's work, not just its callback.
    assertTrue(Request.get(handle).isTerminated());
  }

  @Test
  public void threadLimitedRequestsBeyondTheQueueFail() throws Exception {
    final AtomicInteger rejected = new AtomicInteger();
    RequestListener<JSONObject> listener = new RequestListener<JSONObject>() {
      @Override
      public void onRequestFinished(JSONObject result) {
      }

      @Override
      public void onRequestFailed(NorneRaException exception) {
        if (exception.getCause() instanceof RejectedExecutionException) {
          rejected.incrementAndGet();
        }
      }
    };
    // Every request waits 1.5 seconds, so none finishes while the 40 are queued. The 4 running and
    // 32 queued accept 36, and the remaining 4 are refused.
    for (int i = 0; i < 40; i++) {
      Communication.executeWithThreadLimit(new HttpRequestBuilder<>(context,
          RestfulMethod.get("http://slow.test/"), DataConverter.JSON), listener);
    }
    // 4 running and 32 queued: the other 4 are refused at once.
    assertEquals(4, rejected.get());
  }

  @Test
  public void syncTimeoutAndUnreachableServer() throws Exception {
    HttpRequestBuilder<JSONObject> slow = new HttpRequestBuilder<>(context,
        RestfulMethod.get("http://slow.test/"), DataConverter.JSON);
    try {
      // A timeout shorter than the reply throws TimeoutException, as the async path reports it.
      Communication.executeSyncWithTimeout(slow, 200);
      fail();
    } catch (TimeoutException expected) {
    }
    // Without a context no setting applies: the request goes to a closed local port.
    try {
      Communication.executeSync(new HttpRequestBuilder<>(null, RestfulMethod.get("http://127.0.0.1:9/"), DataConverter.JSON));
      fail();
    } catch (NetworkException expected) {
    }
  }

  @Test
  public void cachedAnswerIsReusedAndEvictedWhenItDoesNotConvert() throws Exception {
    AuthenticationToken token = new AuthenticationToken(ApiEndpoints.oauthToken, "maps-key", "maps-secret");
    // The first call stores the answer in the cache, and the second is answered from it, so the
    // server sees one maps request.
    HttpRequestBuilder<JSONObject> first = mapsRequest(token).setUseCache(true);
    Communication.executeSync(first);
    Communication.executeSync(mapsRequest(token).setUseCache(true));
    assertEquals(1, nornera.hits(RETAIL_MAPS));
    // The cache is keyed by the full request URL.
    String key = first.getLastRequestOverview().getRequestUrl();
    assertTrue(CacheManager.getInstance(context).isCached(key));

    // This converter fails on every body, so the same URL's cached answer cannot convert.
    HttpRequestBuilder<String> failing = new HttpRequestBuilder<String>(context, ApiEndpoints.getRetailMaps("r1"), data -> {
      throw new IllegalStateException("cannot convert");
    });
    failing.setUseCache(true);
    // A body that does not convert is a failure, not a null success.
    try {
      Communication.executeSync(failing);
      fail();
    } catch (NorneRaUnhandledException expected) {
      assertTrue(expected.getCause() instanceof IllegalStateException);
    }
    assertTrue(failing.getLastRequestOverview().hasRequestError());
    // A cached answer that fails conversion is evicted, so the next request reaches the server
    // instead of reusing it.
    assertTrue(!CacheManager.getInstance(context).isCached(key));
  }
}
