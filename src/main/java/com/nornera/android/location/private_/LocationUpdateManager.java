/*
 * Process-wide singleton that owns a location module and, once started, a connectivity receiver
 * whose network events it records. getInstance builds the module from the first context passed to
 * it. start registers the receiver with the module manager and then starts it.
 */
package com.nornera.android.location.private_;

import android.content.Context;

import com.nornera.android.location.LocationModule;

/**
 * Runs the location module with its connectivity receiver and keeps the last network change.
 */
public class LocationUpdateManager implements ConnectivityListener
{
  private static LocationUpdateManager instance;

  private final LocationModule module;
  private ConnectivityReceiver connectivityReceiver;
  private volatile NetworkConnectionEvent lastNetworkEvent;

  private LocationUpdateManager(Context context)
  {
    this.module = new LocationModule(context);
  }

  public static synchronized LocationUpdateManager getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new LocationUpdateManager(context);
    }
    return instance;
  }

  public synchronized void start()
  {
    // start does nothing more once a receiver exists, so repeated calls never register a second
    // receiver.
    if (connectivityReceiver != null)
    {
      return;
    }
    connectivityReceiver = new ConnectivityReceiver(module);
    // The listener is added before the receiver starts, so the first network event is not missed.
    connectivityReceiver.addListener(this);
    module.getModuleManager().registerModule(connectivityReceiver);
    connectivityReceiver.start();
  }

  @Override
  public void onNetworkChanged(NetworkConnectionEvent event, long timestamp)
  {
    lastNetworkEvent = event;
  }

  public NetworkConnectionEvent getLastNetworkEvent()
  {
    return lastNetworkEvent;
  }

  public LocationModule getModule()
  {
    return module;
  }
}
