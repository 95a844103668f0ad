/*
 * Groups the location SDK's configuration sections into one ConfigurationModel that is parsed from
 * the server JSON, saved and reset as a whole. Each section is a JsonableModel bound to one key of
 * the response, while testConfig carries no key. reset restores each section to defaults and
 * builds any section that is still null. The package-private getters hand out the section objects
 * themselves.
 */
package com.nornera.android.location.private_;

import android.content.Context;

import com.nornera.android.core.annotations.AccessedByTests;
import com.nornera.android.core.config.ConfigurationModel;
import com.nornera.android.core.config.DataControllerConfig;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.serialization.json.JsonableModel;

public class LocationSdkConfig extends ConfigurationModel
{
    public static final String TAG = Logger.makeTag( LocationSdkConfig.class );

    /**
     * Like every section below it, this is non-null after reset has run.
     */
    @JsonableModel.JsonField(key = "scan_config")
    ScanConfig scanConfig;

    @JsonableModel.JsonField(key = "loc_config")
    LocationConfig locationConfig;

    @JsonableModel.JsonField(key = "serv_config")
    ServiceConfig serviceConfig;

    @JsonableModel.JsonField(key = "cs_config")
    CrowdSourcingConfig crowdSourcingConfig;

    @JsonableModel.JsonField(key = "ua_config")
    UploadConfig uploadConfig;

    @JsonableModel.JsonField(key = "vm_config")
    VmConfig vmConfig;

    @JsonableModel.JsonField(key = "analytics_config")
    DataControllerConfig analyticsConfig;

    /**
     * Has no JsonField annotation, so it is not tied to a response key; reset still creates it or
     * clears it.
     */
    @AccessedByTests
    private DataControllerConfig testConfig;

    public LocationSdkConfig(Context context)
    {
        super( context, 0 );
    }

    /**
     * The getters return the live objects, so callers see later resets and parses.
     */
    ScanConfig getScanConfig()
    {
        return scanConfig;
    }

    LocationConfig getLocationConfig()
    {
        return locationConfig;
    }

    ServiceConfig getServiceConfig()
    {
        return serviceConfig;
    }

    CrowdSourcingConfig getCrowdSourcingConfig()
    {
        return crowdSourcingConfig;
    }

    UploadConfig getUploadConfig()
    {
        return uploadConfig;
    }

    VmConfig getVmConfig()
    {
        return vmConfig;
    }

    DataControllerConfig getAnalyticsConfig()
    {
        return analyticsConfig;
    }

    DataControllerConfig getTestConfig()
    {
        return testConfig;
    }


    @Override
    public String getUniqueName()
    {
        return "LocationSdkConfig";
    }

    /**
     * Left empty, so a saved model of another version gets no migration step here.
     */
    @Override
    protected void onUpgrade( int savedVersion, String savedModelJson )
    {

    }

    @Override
    protected void onDowngrade( int savedVersion, String savedModelJson )
    {

    }

    /**
     * Reuses existing section objects where it can, so references already handed out by the
     * getters stay current; only null sections are created fresh. The two DataControllerConfig
     * sections use reset rather than resetToDefaults.
     */
    @Override
    public void reset()
    {
        // Restores the inherited self-update interval to its default.
        mSelfUpdateInterval = DEFAULT_SELF_UPDATE_TIME;

        if(scanConfig != null)
        {
            scanConfig.resetToDefaults();
        }
        else
        {
            scanConfig = new ScanConfig();
        }

        if(locationConfig != null)
        {
            locationConfig.resetToDefaults();
        }
        else
        {
            locationConfig = new LocationConfig();
        }

        if(serviceConfig != null)
        {
            serviceConfig.resetToDefaults();
        }
        else
        {
            serviceConfig = new ServiceConfig();
        }

        if(crowdSourcingConfig != null)
        {
            crowdSourcingConfig.resetToDefaults();
        }
        else
        {
            crowdSourcingConfig = new CrowdSourcingConfig();
        }

        if(uploadConfig != null)
        {
            uploadConfig.resetToDefaults();
        }
        else
        {
            uploadConfig = new UploadConfig();
        }

        if(vmConfig != null)
        {
            vmConfig.resetToDefaults();
        }
        else
        {
            vmConfig = new VmConfig();
        }

        if(analyticsConfig != null)
        {
            analyticsConfig.reset();
        }
        else
        {
            analyticsConfig = new DataControllerConfig();
        }

        if(testConfig != null)
        {
            testConfig.reset();
        }
        else
        {
            testConfig = new DataControllerConfig();
        }

    }

    /**
     * synchronized makes concurrent saves on this instance run one at a time; the writing itself
     * is done by the parent class.
     */
    @Override
    protected synchronized boolean save( Context context )
    {
        return super.save( context );
    }

}
