/*
 * Exercises ConnectivityReceiver under Robolectric by setting the shadow ConnectivityManager's
 * active network, handing connectivity intents straight to onReceive and watching what the
 * receiver's listeners are given. The receiver is registered with the LocationModule's module
 * manager before start. The tests then check that either stop or a listener that throws leaves it
 * unregistered. Events are read from a blocking queue with timeouts because delivery may happen on
 * another thread.
 */
package com.nornera.android.location.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nornera.android.location.LocationModule;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiverTest {

  /**
   * The Robolectric application context; system services looked up through it are shadowed, so the
   * tests can set the active network themselves.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void reportsNetworkChangesUntilStopped() throws Exception {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The network is set before start because start reports the current state at once: the first
    // event polled below is a connected mobile network, with no broadcast sent.
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    LocationModule module = new LocationModule(context);
    ConnectivityReceiver receiver = new ConnectivityReceiver(module);
    // Registration comes before start; the end of the test checks that stop undoes it.
    module.getModuleManager().registerModule(receiver);
    final LinkedBlockingQueue<NetworkConnectionEvent> events = new LinkedBlockingQueue<>();
    // A thread-safe queue lets the test wait for delivery with poll timeouts; the timestamp
    // argument is ignored.
    receiver.addListener((event, timestamp) -> events.add(event));

    receiver.start();
    // The event's map uses the keys connection_type and connection_state with lower-case values.
    Map<String, ?> first = events.poll(5, TimeUnit.SECONDS).toMap();
    assertEquals("mobile", first.get("connection_type"));
    assertEquals("connected", first.get("connection_state"));

    // The connection is lost: the last known type is kept, as disconnected.
    shadowOf(manager).setActiveNetworkInfo(null);
    Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
    // onReceive is called directly rather than through the system's broadcast dispatch.
    receiver.onReceive(context, lost);
    Map<String, ?> second = events.poll(5, TimeUnit.SECONDS).toMap();
    assertEquals("mobile", second.get("connection_type"));
    assertEquals("disconnected", second.get("connection_state"));
    // The same state again is not reported.
    receiver.onReceive(context, lost);
    // A null result after waiting 300 ms is the proof that the repeated disconnected state
    // produced no event.
    assertNull(events.poll(300, TimeUnit.MILLISECONDS));

    receiver.stop();
    assertFalse(module.getModuleManager().isRegistered(receiver));
  }

  @Test
  public void failingListenerStopsTheReceiver() throws Exception {
    LocationModule module = new LocationModule(context);
    ConnectivityReceiver receiver = new ConnectivityReceiver(module);
    module.getModuleManager().registerModule(receiver);
    receiver.start();
    // The listener is added after start, so it sees the event caused by the broadcast below, and
    // every delivery throws.
    receiver.addListener((event, timestamp) -> {
      throw new IllegalStateException("listener failed");
    });
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // The receiver stops on its own after the failure, not on this thread, so the loop checks
    // every 20 ms for up to 5 seconds before the final assertions.
    long end = System.currentTimeMillis() + 5000;
    while (module.getModuleManager().isRegistered(receiver) && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertFalse(module.getModuleManager().isRegistered(receiver));
    // Stopping also empties the listener list, read directly through the field, which this test
    // can reach from the same package.
    assertTrue(receiver.listeners.isEmpty());
  }
}
