/*
 * Holds location-fix intervals and a failure threshold as a final JSON-mapped model. It is filled
 * with defaults on construction and can be restored in place through resetToDefaults. equals and
 * hashCode cover all four fields.
 */
package com.nornera.android.location.private_;

import com.nornera.android.core.serialization.json.JsonableModel;

import java.util.concurrent.TimeUnit;

public final class LocationConfig extends JsonableModel
{
    /**
     * 10 seconds is 10,000 ms.
     */
    private static final long DEFAULT_FINE_LOC_INTER = TimeUnit.SECONDS.toMillis( 10 );

    /**
     * 3 minutes is 180,000 ms.
     */
    private static final long DEFAULT_COARSE_LOC_INTER = TimeUnit.MINUTES.toMillis( 3 );

    /**
     * 1 hour is 3,600,000 ms.
     */
    private static final long DEFAULT_LOC_INTER_FAIL = TimeUnit.HOURS.toMillis( 1 );

    @JsonableModel.JsonField(key = "fine_loc_inter")
    long fineLocInter;

    @JsonableModel.JsonField(key = "coarse_loc_inter")
    long coarseLocInter;

    @JsonableModel.JsonField(key = "loc_inter_fail")
    long locInterFail;

    /**
     * This is the only int field, so hashCode adds it directly without the long fold.
     */
    @JsonableModel.JsonField(key = "th_loc_fail")
    int thLocFail;

    public LocationConfig()
    {
        this.resetToDefaults();
    }

    public final int getThLocFail()
    {
        return this.thLocFail;
    }

    public final long getLocInterFail()
    {
        return this.locInterFail;
    }

    public final long getFineLocInter()
    {
        return this.fineLocInter;
    }

    public final long getCoarseLocInter()
    {
        return this.coarseLocInter;
    }

    /**
     * LocationSdkConfig in this package calls this to reset the object in place, so references
     * handed out by getLocationConfig stay valid.
     */
    protected final void resetToDefaults()
    {
        this.fineLocInter = DEFAULT_FINE_LOC_INTER;
        this.coarseLocInter = DEFAULT_COARSE_LOC_INTER;
        this.thLocFail = 7;
        this.locInterFail = DEFAULT_LOC_INTER_FAIL;

    }

    @Override
    public final boolean equals( Object o )
    {
        boolean toRet = this == o;
        if( !toRet && o != null && this.getClass() == o.getClass() )
        {
            LocationConfig that = (LocationConfig) o;
            if( this.fineLocInter != that.fineLocInter )
            {
                return false;
            }
            else if( this.coarseLocInter != that.coarseLocInter )
            {
                return false;
            }
            else if( this.locInterFail != that.locInterFail )
            {
                return false;
            }
            else
            {
                return this.thLocFail == that.thLocFail;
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
        // The ^ operator binds looser than >>>, so this equals v ^ (v >>> 32), the same fold that
        // CrowdSourcingConfig writes with explicit parentheses.
        int result = (int) (this.fineLocInter ^ this.fineLocInter >>> 32);
        result = 31 * result + (int) (this.coarseLocInter ^ this.coarseLocInter >>> 32);
        result = 31 * result + (int) (this.locInterFail ^ this.locInterFail >>> 32);
        result = 31 * result + this.thLocFail;
        return result;
    }


}
