/*
 * An empty JSON model; its constructor calls resetToDefaults, an empty hook that subclasses may
 * override.
 */
package com.nornera.android.location.private_;

import com.nornera.android.core.serialization.json.JsonableModel;

/**
 * The "vm_config" object of the location configuration. None of its keys is read by this
 * version of the SDK.
 */
public class VmConfig extends JsonableModel
{
  public VmConfig()
  {
    resetToDefaults();
  }

  protected void resetToDefaults()
  {
  }
}
