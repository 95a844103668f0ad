/*
 * Tracks the device's active network and tells registered listeners when it changes. start looks
 * up the ConnectivityManager, registers for connectivity broadcasts on the thread manager's
 * handler and publishes the current state. Each broadcast is re-run through the thread manager
 * with this object as the uncaught-exception handler and rebuilt into a NetworkConnectionEvent.
 * updateNetwork then notifies listeners only when that event differs from the one kept in
 * currentNetwork. stop clears the listeners, drops the manager and unregisters both the receiver
 * and the module. pause only unregisters and resume does nothing, so a paused receiver hears no
 * broadcasts until start runs again.
 */
package com.nornera.android.location.private_;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.nornera.android.core.annotations.AccessedByTests;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.profile.Device;
import com.nornera.android.location.LocationLifecycle;
import com.nornera.android.location.LocationModule;

import java.util.HashSet;
import java.util.Set;

public class ConnectivityReceiver extends BroadcastReceiver implements LocationLifecycle, Thread.UncaughtExceptionHandler
{
  private static final String TAG = Logger.makeTag(ConnectivityReceiver.class);
  @AccessedByTests
  private NetworkConnectionEvent currentNetwork;
  /**
   * A HashSet, so adding the same listener twice still gives one notification per change.
   */
  protected Set<ConnectivityListener> listeners;
  private LocationModule locationModule;
  private ConnectivityManager connectivityManager;
  private boolean registered;

  public ConnectivityReceiver(LocationModule locationModule)
  {
    this.locationModule = locationModule;
    listeners = new HashSet<ConnectivityListener>();
  }

  @Override
  public void start()
  {
    // Must run before any broadcast is handled; until then, and after stop, currentNetworkInfo
    // returns null.
    connectivityManager = (ConnectivityManager) locationModule.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    registerReceiver();

    // Publishing the state here gives listeners an initial event even if no broadcast ever
    // arrives.
    updateNetwork(buildNetworkState(currentNetworkInfo()));
  }

  @Override
  public void stop()
  {
    listeners.clear();
    connectivityManager = null;
    // unregisterReceiver checks the registered flag, so calling stop after pause does not
    // unregister twice.
    unregisterReceiver();
    locationModule.getModuleManager().unregisterModule(this);
  }

  @Override
  public void pause()
  {
    unregisterReceiver();
  }

  @Override
  public void resume()
  {
  }

  public void addListener(ConnectivityListener listener)
  {
    listeners.add(listener);
  }

  public void removeListener(ConnectivityListener listener)
  {
    if (listeners.contains(listener))
    {
      listeners.remove(listener);
    }
  }

  private void registerReceiver()
  {
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    // Broadcasts are delivered on the thread manager's handler; onReceive then queues the actual
    // work through execute.
    locationModule.getContext().registerReceiver(this, filter, "", locationModule.getThreadManager().getHandler());
    registered = true;
  }

  private void unregisterReceiver()
  {
    if (registered)
    {
      locationModule.getContext().unregisterReceiver(this);
      registered = false;
    }
  }

  @Override
  public void onReceive(Context context, final Intent intent)
  {
    locationModule.getThreadManager().execute(this, new Runnable()
    {
      @Override
      public void run()
      {
        NetworkInfo networkInfo = currentNetworkInfo();
        // A null NetworkInfo only produces an event when the intent reports no connectivity;
        // otherwise the broadcast is ignored and listeners hear nothing.
        NetworkConnectionEvent newState = null;
        if (networkInfo != null)
        {
          newState = buildNetworkState(networkInfo);
        }
        else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
        {
          newState = buildFallbackState();
        }

        if (newState != null)
        {
          updateNetwork(newState);
        }
      }
    });
  }

  protected NetworkInfo currentNetworkInfo()
  {
    return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
  }

  private NetworkConnectionEvent buildNetworkState(NetworkInfo info)
  {
    NetworkConnectionEvent event;
    int type = NetworkConnectionEvent.connectionTypeOf(info);
    int state = NetworkConnectionEvent.connectionStateOf(info);

    Context context = locationModule.getContext();
    // 2 is the Wi-Fi connection type, 3 the mobile one
    if (type == 2)
    {
      String ssid = null;
      // The Wi-Fi identifier is read only when SdkSettings allows it; otherwise the event carries
      // null.
      if (SdkSettings.canReadWifiInfo(context))
      {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null)
        {
          ssid = wifiInfo.getBSSID();
        }
      }
      event = NetworkConnectionEvent.createWifiEvent(state, ssid);
    }
    else if (type == 3)
    {
      // Mobile events carry the network subtype name and the carrier name taken from the
      // TelephonyManager.
      event = NetworkConnectionEvent.createMobileEvent(state,
                                                       info.getSubtypeName(),
                                                       Device.getNetworkCarrierName((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)));
    }
    else
    {
      event = NetworkConnectionEvent.createEvent(type, state);
    }

    return event;
  }

  private void updateNetwork(NetworkConnectionEvent newNetwork)
  {
    // One timestamp is taken before the comparison, so every listener receives the same time for a
    // given change.
    long timestamp = System.currentTimeMillis();
    // currentNetwork starts null, so the first non-null event is always dispatched; later events
    // equal to the stored one are dropped.
    if (newNetwork != null && !newNetwork.equals(currentNetwork))
    {
      currentNetwork = newNetwork;
      for (ConnectivityListener listener : listeners)
      {
        listener.onNetworkChanged(newNetwork, timestamp);
      }
    }
  }

  private NetworkConnectionEvent buildFallbackState()
  {
    // The default event's type decides the case. With default type 1 and an earlier type other
    // than 1, e.g. 2, the result is createEvent(2, 7); otherwise the default type is used with
    // state 5. With no earlier event oldType starts at 1, which always leads to the second case.
    NetworkConnectionEvent newState = new NetworkConnectionEvent();
    int type = newState.getConnectionType();
    int state = 5;
    int oldType = currentNetwork != null ? currentNetwork.getConnectionType() : 1;
    // Keeps the previous connection type when the new one cannot be determined
    if (type == 1 && oldType != 1)
    {
      state = 7;
    }
    else
    {
      oldType = type;
    }

    return NetworkConnectionEvent.createEvent(oldType, state);
  }

  @Override
  public void uncaughtException(Thread thread, Throwable throwable)
  {
    // Failures in the queued onReceive work are handed to the location module together with this
    // receiver.
    locationModule.handleUncaughtException(thread, throwable, ConnectivityReceiver.this);
  }
}
