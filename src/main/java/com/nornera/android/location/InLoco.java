/*
 * The app-facing entry point of the location SDK. init hands the options to the module
 * initializer. requestStores forwards the request and turns any SDK failure into the public API
 * exception before it reaches the app's listener.
 */
package com.nornera.android.location;

import android.content.Context;

import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.location.core.communication.listeners.StoresRequestListener;
import com.nornera.android.location.exception.LocationExceptionMapping;
import com.nornera.android.location.models.Store;
import com.nornera.android.location.private_.RetailRequests;
import com.nornera.android.location.private_.SdkInitializer;
import com.nornera.android.location.private_.SdkModules;

import java.util.List;
import java.util.Locale;

/**
 * Entry point of the location SDK.
 */
public final class InLoco
{
  private InLoco()
  {
  }

  /**
   * Starts the location SDK with the given options: configuration, location and, when enabled,
   * background tracking.
   */
  public static void init(Context context, InLocoOptions options)
  {
    // Passes the options together with the registry's sdk module.
    SdkInitializer.initModules(context, options, SdkModules.ModuleRegistry.sdk);
  }

  /**
   * Asks the maps server for the stores of a retail, named in the given language.
   */
  public static void requestStores(Context context, String retailId, Locale locale, final StoresRequestListener listener)
  {
    // Wraps the public listener so the app never sees internal exception types.
    RetailRequests.getStores(context, retailId, locale, new RequestListener<List<Store>>()
    {
      @Override
      public void onRequestFinished(List<Store> stores)
      {
        listener.onRequestFinished(stores);
      }

      @Override
      public void onRequestFailed(NorneRaException exception)
      {
        // Failures always reach the app as NorneRaAPIException.
        listener.onRequestFailed(LocationExceptionMapping.parseException(exception));
      }
    });
  }
}
