/*
 * Keeps the process-wide LocationModel and AuthenticationId, created lazily, and resolves the
 * client id from them. The getters create a default instance on first use, with double-checked
 * locking. The init and set methods replace the instance under the same class lock. Values set
 * before the first get are therefore the ones returned.
 */
package com.nornera.android.location.private_;

import android.content.Context;

import com.nornera.android.core.communication.AuthenticationId;
import com.nornera.android.core.util.Validator;
import com.nornera.android.location.models.LocationModel;

public class SdkCredentials
{
  private static LocationModel locationModel;
  private static AuthenticationId authenticationId;

  /**
   * Only the first call's context is used to build the model; contexts passed on later calls are
   * ignored.
   */
  public static LocationModel getLocationModel(Context context)
  {
    if (locationModel == null)
    {
      synchronized (SdkCredentials.class)
      {
        if (locationModel == null)
        {
          locationModel = new LocationModel(context);
        }
      }
    }
    return locationModel;
  }

  public static void initLocationModel(Context context, String mapsKey, String mapsSecret)
  {
    synchronized ((SdkCredentials.class))
    {
      locationModel = new LocationModel(context, mapsKey, mapsSecret);
    }
  }

  public static AuthenticationId getAuthenticationId(Context context)
  {
    if (authenticationId == null)
    {
      synchronized (SdkCredentials.class)
      {
        if (authenticationId == null)
        {
          authenticationId = new DefaultAuthenticationId(context);
        }
      }
    }
    return authenticationId;
  }

  public static void setAuthenticationId(AuthenticationId authenticationIdAux)
  {
    synchronized ((SdkCredentials.class))
    {
      authenticationId = authenticationIdAux;
    }
  }

  public static void initAuthentication(Context context, String requiredId)
  {
    synchronized ((SdkCredentials.class))
    {
      authenticationId = new DefaultAuthenticationId(context, requiredId);
    }
  }

  public static String getClientId(Context context)
  {
    String clientId = SdkCredentials.getAuthenticationId(context).getClientId();
    // The authentication id's client id is used when present; the location model's client id is
    // the fallback when it is null or empty.
    if (Validator.isNullOrEmpty(clientId))
    {
      clientId = getLocationModel(context).getClientId();
    }
    return clientId;
  }

  public static AuthenticationId resolveAuthentication(Context context)
  {
    // In the fallback case a new DefaultAuthenticationId is built on every call and never stored,
    // so the static authenticationId stays as it was.
    if (Validator.isNullOrEmpty(SdkCredentials.getAuthenticationId(context).getClientId()))
    {
      return new DefaultAuthenticationId(context, SdkCredentials.getLocationModel(context).getClientId());
    }
    else
    {
      return SdkCredentials.getAuthenticationId(context);
    }
  }

}
