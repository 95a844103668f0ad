/*
 * Holds scan timing and the location provider switches as a final JSON-mapped model. The
 * constructor applies resetToDefaults, which owners also call to restore defaults in place.
 * equals, hashCode and toString all cover the seven fields in the same order.
 */
package com.nornera.android.location.private_;

import com.nornera.android.core.serialization.json.JsonableModel;

import java.util.concurrent.TimeUnit;

public final class ScanConfig extends JsonableModel
{
    /**
     * 30 seconds is 30,000 ms.
     */
    private static final long DEFAULT_GPS_SCAN_TIMEOUT = TimeUnit.SECONDS.toMillis( 30 );

    /**
     * 30 minutes is 1,800,000 ms.
     */
    private static final long DEFAULT_GPS_SCAN_INTERVAL = TimeUnit.MINUTES.toMillis( 30 );

    /**
     * 5 minutes is 300,000 ms.
     */
    private static final long DEFAULT_COARSE_LOC_SCAN_INTERVAL = TimeUnit.MINUTES.toMillis( 5 );

    /**
     * 10 seconds is 10,000 ms.
     */
    private static final long DEFAULT_FINE_LOC_SCAN_INTERVAL = TimeUnit.SECONDS.toMillis( 10 );

    /**
     * 15 seconds is 15,000 ms.
     */
    private static final long DEFAULT_WIFI_SCAN_TIMEOUT = TimeUnit.SECONDS.toMillis( 15 );

    @JsonableModel.JsonField(key = "gps_scan_timeout")
    long gpsScanTimeout;

    @JsonableModel.JsonField(key = "gps_scan_inter")
    long gpsScanInterval;

    @JsonableModel.JsonField(key = "coarse_loc_scan_inter")
    long coarseLocScanInterval;

    @JsonableModel.JsonField(key = "fine_loc_scan_inter")
    long fineLocScanInterval;

    /**
     * Both provider switches are plain booleans, so the fold used for the long fields does not
     * apply to them in hashCode.
     */
    @JsonableModel.JsonField(key = "gps_prov_enabled")
    boolean gpsProviderEnabled;

    @JsonableModel.JsonField(key = "net_prov_enabled")
    boolean networkProviderEnabled;

    @JsonableModel.JsonField(key = "wifi_scan_timeout")
    long wifiScanTimeout;


    public ScanConfig()
    {
        resetToDefaults();
    }

    public final boolean isGpsProviderEnabled()
    {
        return this.gpsProviderEnabled;
    }

    public final boolean isNetworkProviderEnabled()
    {
        return this.networkProviderEnabled;
    }

    public final long getGpsScanInterval()
    {
        return this.gpsScanInterval;
    }

    public final long getCoarseLocScanInterval()
    {
        return this.coarseLocScanInterval;
    }

    public final long getWifiScanTimeout()
    {
        return this.wifiScanTimeout;
    }

    public final long getGpsScanTimeout()
    {
        return this.gpsScanTimeout;
    }

    public final long getFineLocScanInterval()
    {
        return this.fineLocScanInterval;
    }

    /**
     * Every field is assigned here, so no value survives from before the reset. The defaults turn
     * the network provider on and GPS off, so a config that never gets JSON keeps GPS off.
     */
    protected final void resetToDefaults()
    {
        this.wifiScanTimeout = DEFAULT_WIFI_SCAN_TIMEOUT;
        this.gpsScanTimeout = DEFAULT_GPS_SCAN_TIMEOUT;
        this.gpsScanInterval = DEFAULT_GPS_SCAN_INTERVAL;
        this.coarseLocScanInterval = DEFAULT_COARSE_LOC_SCAN_INTERVAL;
        this.fineLocScanInterval = DEFAULT_FINE_LOC_SCAN_INTERVAL;
        this.networkProviderEnabled = true;
        this.gpsProviderEnabled = false;
    }

    @Override
    public final boolean equals( Object o )
    {
        boolean toRet = this == o;
        // The getClass check means only exact ScanConfig instances compare field by field; any
        // other object returns the identity result.
        if( !toRet && o != null && this.getClass() == o.getClass() )
        {
            ScanConfig that = (ScanConfig) o;
            // The first differing field returns false; wifiScanTimeout decides only when all six
            // earlier fields agree.
            if( this.gpsScanTimeout != that.gpsScanTimeout )
            {
                return false;
            }
            else if( this.gpsScanInterval != that.gpsScanInterval )
            {
                return false;
            }
            else if( this.coarseLocScanInterval != that.coarseLocScanInterval )
            {
                return false;
            }
            else if( this.fineLocScanInterval != that.fineLocScanInterval )
            {
                return false;
            }
            else if( this.gpsProviderEnabled != that.gpsProviderEnabled )
            {
                return false;
            }
            else if( this.networkProviderEnabled != that.networkProviderEnabled )
            {
                return false;
            }
            else
            {
                return this.wifiScanTimeout == that.wifiScanTimeout;
            }
        }
        else
        {
            return toRet;
        }
    }

    @Override
    public final int hashCode()
    {
        int result = (int) (this.gpsScanTimeout ^ this.gpsScanTimeout >>> 32);
        result = 31 * result + (int) (this.gpsScanInterval ^ this.gpsScanInterval >>> 32);
        result = 31 * result + (int) (this.coarseLocScanInterval ^ this.coarseLocScanInterval >>> 32);
        result = 31 * result + (int) (this.fineLocScanInterval ^ this.fineLocScanInterval >>> 32);
        // Booleans add 1 or 0; with the defaults gpsProviderEnabled adds 0 and
        // networkProviderEnabled adds 1 at its step.
        result = 31 * result + (this.gpsProviderEnabled ? 1 : 0);
        result = 31 * result + (this.networkProviderEnabled ? 1 : 0);
        result = 31 * result + (int) (this.wifiScanTimeout ^ this.wifiScanTimeout >>> 32);
        return result;
    }

    @Override
    public final String toString()
    {
        // The labels add an m prefix and spell out Location, for example
        // mCoarseLocationScanInterval, so they differ from the field names.
        return "ScanConfig{" +
                "mGpsScanTimeout=" + gpsScanTimeout +
                ", mGpsScanInterval=" + gpsScanInterval +
                ", mCoarseLocationScanInterval=" + coarseLocScanInterval +
                ", mFineLocationScanInterval=" + fineLocScanInterval +
                ", mGpsProviderEnabled=" + gpsProviderEnabled +
                ", mNetworkProviderEnabled=" + networkProviderEnabled +
                ", mWifiScanTimeout=" + wifiScanTimeout +
                '}';
    }

}
