/*
 * Starts SDK modules. initModule first runs a one-time global setup, guarded by the volatile
 * initialized flag, covering cache size, credentials, error reporting, persistence and settings.
 * It then queues a background task that, holding a lock on the module, runs that module's start-up
 * branch and marks it active. Branches start their dependencies by calling initModule again; each
 * such call queues its own task, so a dependency may become active before or after the module that
 * asked for it. Any Throwable, in the caller's thread or in the background task, is reported to
 * CriticalErrorManager and not rethrown.
 */
package com.nornera.android.location.private_;

import android.content.Context;
import android.os.Build;

import com.nornera.android.core.AppContext;
import com.nornera.android.core.Environment;
import com.nornera.android.core.Module;
import com.nornera.android.core.annotations.AccessedByTests;
import com.nornera.android.core.communication.cache.CacheManager;
import com.nornera.android.core.log.CriticalErrorManager;
import com.nornera.android.core.log.DevLogger;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.serialization.json.PersistentJsonableManager;
import com.nornera.android.core.util.ThreadPool;
import com.nornera.android.core.util.Validator;
import com.nornera.android.location.InLocoOptions;
import com.nornera.android.location.geofencing.GeofenceMonitor;
import com.nornera.android.location.private_.SdkModules.ModuleRegistry;

import java.util.Locale;

public class SdkInitializer
{
  private static final String TAG = Logger.makeTag(SdkInitializer.class);
  @AccessedByTests
  private static volatile boolean initialized = false;

  /**
   * Uses the shared InLocoOptions for the context; initModules runs the same loop with options
   * supplied by the caller.
   */
  public static void init(final Context context, final Module... modules)
  {
    AppContext.set(context);

    for (final Module module : modules)
    {
      initModule(context, InLocoOptions.getInstance(context), module);
    }
  }

  public static void initModules(final Context context, InLocoOptions options, final Module... modules)
  {
    AppContext.set(context);

    for (final Module module : modules)
    {
      initModule(context, options, module);
    }
  }

  private static void initModule(final Context context, final InLocoOptions options, final Module module)
  {
    // Modules that are invalid, already active or need no initialization return at once. This
    // check also stops the nested initModule calls below from restarting a module that is already
    // active.
    if (!module.isValid() || module.isActive() || !module.requiresInitialization())
    {
      return;
    }
    try
    {
      if (!initialized)
      {
        synchronized (SdkInitializer.class)
        {
          if (!initialized)
          {
            // On an unsupported device only the module that triggered setup is marked invalid.
            // initialized is still set, so the global setup is never attempted again in this
            // process.
            if (!Validator.isValidSDKVersion())
            {
              module.setInvalid();
              DevLogger.w(String.format(Locale.US, "This device SDK version is below the minimum required version. Minimum: %s, Current %s",
                                        Build.VERSION_CODES.ICE_CREAM_SANDWICH,
                                        Build.VERSION.SDK_INT));
              initialized = true;
              return;
            }
            CacheManager.getInstance(context).setSizeLimit(options.getCacheSize());

            SdkCredentials.initLocationModel(context, options.getMapsKey(), options.getMapsSecret());
            SdkCredentials.initAuthentication(context, options.getLocationKey());
            CriticalErrorManager.init(AppContext.get(), LocationConfigHandler.getDataControllerConfig(AppContext.get()));
            addCriticalErrorParams(context);

            PersistentJsonableManager.init(context, 30007);

            // Maps are enabled only when a maps key is present.
            SdkSettings.setMapsEnabled(context, !Validator.isNullOrEmpty(options.getMapsKey()));
            SdkSettings.initialize();
            CriticalErrorManager.init(AppContext.get(), LocationConfigHandler.getDataControllerConfig(AppContext.get()));
            addCriticalErrorParams(context);

            PersistentJsonableManager.init(context, 30007);
            // With neither credential present the sdk module is invalidated; ModuleState.isValid
            // also consults this module, so later initModule calls for location modules depend on
            // it.
            if (!SdkSettings.hasLocationCredentials(AppContext.get()) && !SdkSettings.hasMapsCredentials(AppContext.get()))
            {
              DevLogger.e("Error: InLoco.init called without any id or secret");
              SdkModules.ModuleRegistry.sdk.setInvalid();
            }

            initialized = true;
          }
        }
      }

      // Reached on every call that passes the first check, whether or not this call ran the global
      // setup.
      ThreadPool.executeInBackground(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            // LocationConfigHandler.getInstance runs before any module branch, for every module.
            LocationConfigHandler.getInstance(context);
            // Locking on the module and re-checking isActive keeps two queued tasks for the same
            // module from both running its branch.
            synchronized (module)
            {
              if (module.isActive() || !module.requiresInitialization())
              {
                return;
              }
              if (ModuleRegistry.sdk.equals(module))
              {
                Environment.setDeveloperDebugEnabled(options.isLogEnabled());

                DevLogger.i(context, "Northwind Location SDK 3.0.7 is running");

                initModule(AppContext.get(), options, Environment.CoreModulesManager.ERROR_UPLOAD);
                initModule(AppContext.get(), options, Environment.CoreModulesManager.STORAGE);
                initModule(AppContext.get(), options, ModuleRegistry.configurableModels);
                initModule(AppContext.get(), options, ModuleRegistry.location);
                initModule(AppContext.get(), options, ModuleRegistry.crowdsourcing);
                // Geofencing is started only when the authentication id passes Validator.clientId.
                if (Validator.clientId(SdkCredentials.getAuthenticationId(AppContext.get())))
                {
                  initModule(AppContext.get(), options, ModuleRegistry.geofencing);
                }
                if (options.isLocationTrackingEnabled())
                {
                  LocationTracking.start(AppContext.get());
                }
                else
                {
                  DevLogger.i(context, "In order to have location updates, enable Background Location Tracking");
                }

              }
              else if (ModuleRegistry.location.equals(module))
              {
                initModule(AppContext.get(), options, Environment.CoreModulesManager.ERROR_UPLOAD);
                initModule(AppContext.get(), options, ModuleRegistry.configurableModels);

                if (options.isLocationTrackingEnabled())
                {
                  // Tracking is scheduled and requested only when the options enable it, but the
                  // LocationUpdateManager below is started either way.
                  LocationTracking.scheduleUpdates(AppContext.get());
                  LocationTracking.requestUpdates(AppContext.get());
                }
                final LocationUpdateManager locationManager = LocationUpdateManager.getInstance(AppContext.get());
                locationManager.start();
              }
              else if (ModuleRegistry.configurableModels.equals(module))
              {
                LocationConfigHandler.fetch(AppContext.get(), null);
              }
              else if (ModuleRegistry.geofencing.equals(module))
              {
                initModule(AppContext.get(), options, Environment.CoreModulesManager.ERROR_UPLOAD);
                initModule(AppContext.get(), options, ModuleRegistry.location);
                if (options.isLocationTrackingEnabled())
                {
                  GeofenceMonitor.start(AppContext.get());
                }
              }
              else if (ModuleRegistry.errorUpload.equals(module))
              {
                CriticalErrorManager.start(AppContext.get());
              }
              // Modules without a branch here, such as crowdsourcing or storage, are still marked
              // active; the early return above skips this step.
              module.setActive();
            }
          }
          catch (Throwable t)
          {
            CriticalErrorManager.notifyError(TAG, t, Environment.CoreModulesManager.SDK, true);
          }
        }
      });
    }
    catch (Throwable t)
    {
      CriticalErrorManager.notifyError(TAG, t, Environment.CoreModulesManager.SDK, true);
    }
  }

  private static void addCriticalErrorParams(Context context)
  {
    // Resolves the client id through SdkCredentials, so it must run after initLocationModel and
    // initAuthentication or the reports would carry the default id.
    CriticalErrorManager.addExtraParam(context, "location_app_id", SdkCredentials.getClientId(AppContext.get()));
    CriticalErrorManager.addExtraParam(context, "dev", InLocoOptions.getInstance(context).isDevelopmentEnvironment());
  }
}
