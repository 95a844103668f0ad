/*
 * Builds one authentication token from the maps key and secret, and reads the client id and secret
 * back through that token, so the values returned are always the ones the token holds.
 */
package com.nornera.android.location.models;

import android.content.Context;

import com.nornera.android.core.communication.AuthenticationToken;
import com.nornera.android.location.InLocoOptions;
import com.nornera.android.location.private_.ApiEndpoints;

/**
 * The maps credentials of the app and the token the maps server issued for them.
 */
public class LocationModel
{
  private final AuthenticationToken authenticationToken;

  /**
   * Takes the maps credentials from the current options.
   */
  public LocationModel(Context context)
  {
    // Reads the options instance twice, once for the key and once for the secret.
    this(context, InLocoOptions.getInstance(context).getMapsKey(), InLocoOptions.getInstance(context).getMapsSecret());
  }

  public LocationModel(Context context, String mapsKey, String mapsSecret)
  {
    // The token is bound to the OAuth token endpoint; the context is not kept.
    this.authenticationToken = new AuthenticationToken(ApiEndpoints.oauthToken, mapsKey, mapsSecret);
  }

  public String getClientId()
  {
    return authenticationToken.getClientId();
  }

  public String getClientSecret()
  {
    return authenticationToken.getClientSecret();
  }

  public AuthenticationToken getAuthenticationToken()
  {
    return authenticationToken;
  }
}
