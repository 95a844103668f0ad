/*
 * Holds the upload interval and the installed-packages switch as a JSON-mapped model, defaulting
 * to 7 days and off; equals and hashCode cover both fields.
 */
package com.nornera.android.location.private_;

import com.nornera.android.core.serialization.json.JsonableModel;

import java.util.concurrent.TimeUnit;

public class UploadConfig extends JsonableModel
{

    /**
     * 7 days is 604,800,000 ms, which still fits in an int.
     */
    private static final long DEFAULT_UPLOAD_INTERVAL = TimeUnit.DAYS.toMillis( 7 );


    @JsonableModel.JsonField(key = "inter_upload")
    long uploadInterval;

    @JsonableModel.JsonField(key = "inst_pkgs_enabled")
    boolean installedPackagesEnabled;

    public UploadConfig()
    {
        resetToDefaults();
    }

    public long getUploadInterval()
    {
        return uploadInterval;
    }

    public boolean isInstalledPackagesEnabled()
    {
        return installedPackagesEnabled;
    }

    /**
     * Called from the constructor and from LocationSdkConfig.reset, which reuses the existing
     * object.
     */
    protected void resetToDefaults()
    {
        uploadInterval = DEFAULT_UPLOAD_INTERVAL;
        installedPackagesEnabled = false;
    }


    @Override
    public boolean equals(Object o)
    {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        UploadConfig that = ( UploadConfig ) o;

        if ( uploadInterval != that.uploadInterval )
        {
            return false;
        }
        return installedPackagesEnabled == that.installedPackagesEnabled;

    }

    @Override
    public int hashCode()
    {
        // With the default of 604,800,000 the high half is zero, so the first term is the value
        // itself; the switch then adds 0 or 1 after the multiply by 31.
        int result = ( int ) ( uploadInterval ^ ( uploadInterval >>> 32 ) );
        result = 31 * result + ( installedPackagesEnabled ? 1 : 0 );
        return result;
    }
}
