/*
 * Callback that receives each network change event together with its timestamp.
 */
package com.nornera.android.location.private_;

/**
 * Receives the changes of the device's network connection.
 */
public interface ConnectivityListener
{
  void onNetworkChanged(NetworkConnectionEvent event, long timestamp);
}
