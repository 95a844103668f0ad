/*
 * Supplies a fixed client id to the communication layer, taken either from the options' location
 * key or from the caller.
 */
package com.nornera.android.location.private_;

import android.content.Context;

import com.nornera.android.core.communication.AuthenticationId;
import com.nornera.android.location.InLocoOptions;

/**
 * The app's location key as the id it uses with the location servers.
 */
public class DefaultAuthenticationId implements AuthenticationId
{
  private final String clientId;

  /**
   * Takes the location key from the current options.
   */
  public DefaultAuthenticationId(Context context)
  {
    // The key is read once here, so later changes to the options do not reach this instance.
    this(context, InLocoOptions.getInstance(context).getLocationKey());
  }

  public DefaultAuthenticationId(Context context, String clientId)
  {
    this.clientId = clientId;
  }

  @Override
  public String getClientId()
  {
    return clientId;
  }
}
