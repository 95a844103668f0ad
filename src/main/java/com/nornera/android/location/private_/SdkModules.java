/*
 * Defines the SDK's module objects and the state they share. ModuleRegistry holds named
 * ModuleState singletons alongside the core sdk, error upload and permissions modules. ModuleState
 * keeps a validity flag and an atomic active flag that SdkInitializer reads and sets while
 * starting modules. Loading the class also runs SdkFlags.configure(false) and fixes a random
 * sessionId.
 */
package com.nornera.android.location.private_;

import android.content.Context;

import com.nornera.android.core.Environment;
import com.nornera.android.core.Module;
import com.nornera.android.core.util.Validator;
import com.nornera.android.location.InLocoOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class SdkModules
{
  static
  {
    SdkFlags.configure(false);
  }

  public static boolean isDevelopmentEnvironment2(Context context)
  {
    return InLocoOptions.getInstance(context).isDevelopmentEnvironment();
  }

  /**
   * Generated once when the class is loaded, so it stays the same for every reader until the
   * process ends.
   */
  public static final String sessionId = UUID.randomUUID().toString();

  public static final class ModuleRegistry
  {

    public static final ModuleState location = new ModuleState()
    {
      @Override
      public final String toString()
      {
        return "Location";
      }
    };
    public static final ModuleState configurableModels = new ModuleState()
    {
      @Override
      public final String toString()
      {
        return "Configurable Models";
      }
    };
    public static final ModuleState geofencing = new ModuleState()
    {
      @Override
      public final String toString()
      {
        return "Geofencing";
      }
    };
    public static final ModuleState crowdsourcing = new ModuleState()
    {
      @Override
      public final String toString()
      {
        return "Crowdsourcing";
      }
    };
    /**
     * indoorMap is not included in allModules below, so code that walks that list never sees it.
     */
    public static final ModuleState indoorMap = new ModuleState()
    {
      @Override
      public final String toString()
      {
        return "Indoor Map";
      }
    };
    public static final Module sdk = Environment.CoreModulesManager.SDK;
    public static final Module errorUpload = Environment.CoreModulesManager.ERROR_UPLOAD;
    static final Module permissions = Environment.CoreModulesManager.PERMISSIONS;
    /**
     * Seven entries, held in an ArrayList built from the fixed Arrays.asList view, so entries can
     * be added or removed at runtime.
     */
    public static final List<Module> allModules = new ArrayList<>(Arrays.asList(location, configurableModels, geofencing, crowdsourcing, sdk, errorUpload, permissions));
  }

  public static class ModuleState implements Module
  {
    private boolean valid = true;
    private AtomicBoolean active = new AtomicBoolean(false);

    @Override
    public boolean isValid()
    {
      // A state is valid only when its own flag is set, the core SDK module is valid and the
      // device passes Validator.isValidSDKVersion.
      return valid && Environment.CoreModulesManager.SDK.isValid() && Validator.isValidSDKVersion();
    }

    @Override
    public boolean isValidAndInvalidate()
    {
      // Returns true only on the first call made while the flag is set and the SDK module is
      // valid, and clears the flag at the same time: a fresh state gives true, then false. Unlike
      // isValid, the device version is not checked here.
      if (valid && Environment.CoreModulesManager.SDK.isValid())
      {
        valid = false;
        return true;
      }
      return false;
    }

    @Override
    public void setInactive()
    {
      active.set(false);
    }

    @Override
    public void setActive()
    {
      active.set(true);
    }

    @Override
    public boolean isActive()
    {
      return active.get();
    }

    @Override
    public void setInvalid()
    {
      this.valid = false;
    }

    @Override
    public void setValid()
    {
      this.valid = true;
    }

    @Override
    public boolean requiresInitialization()
    {
      // Always true, so initModule never skips a ModuleState for not needing initialization.
      return true;
    }
  }
}
