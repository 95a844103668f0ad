/*
 * Holds the crowd-sourcing settings as a JSON-mapped model, with each field bound to a server key
 * through JsonField. The constructor fills every field from resetToDefaults, so a new instance
 * never carries Java's zero defaults. The same method lets an owner such as LocationSdkConfig
 * restore the defaults on an existing instance. equals and hashCode cover all six fields, so two
 * configs match only when every value agrees.
 */
package com.nornera.android.location.private_;

import com.nornera.android.core.serialization.json.JsonableModel;

import java.util.concurrent.TimeUnit;

public class CrowdSourcingConfig extends JsonableModel
{
    /**
     * Times are in milliseconds, so 30 minutes is 1,800,000.
     */
    private static final long DEFAULT_ACTIVE_TIME = TimeUnit.MINUTES.toMillis( 30 );

    /**
     * 6 hours is 21,600,000 ms.
     */
    private static final long DEFAULT_INACTIVE_TIME = TimeUnit.HOURS.toMillis( 6 );

    /**
     * 1 hour is 3,600,000 ms.
     */
    private static final long DEFAULT_TENTATIVE_TRANSMISSIONS_INTERVAL = TimeUnit.HOURS.toMillis( 1 );

    /**
     * 1 day is 86,400,000 ms.
     */
    private static final long DEFAULT_MIN_COLLECT_TIME = TimeUnit.DAYS.toMillis( 1 );

    @JsonableModel.JsonField(key = "active_time")
    long activeTime;

    @JsonableModel.JsonField(key = "inactive_time")
    long inactiveTime;

    /**
     * This is a byte count, and the default is 30,720.
     */
    @JsonableModel.JsonField(key = "max_transf_3g")
    long maxTransferOver3G;

    @JsonableModel.JsonField(key = "max_log_storage")
    long maxLogStorage;

    @JsonableModel.JsonField(key = "tt_interval")
    long tentativeTransmissionsInterval;

    @JsonableModel.JsonField(key = "min_collect_time")
    long minCollectTime;

    public CrowdSourcingConfig()
    {
        // Defaults are applied before any JSON is parsed, so every field has a set value from
        // construction on.
        resetToDefaults();
    }

    public long getMaxTransferOver3G()
    {
        return maxTransferOver3G;
    }

    public long getMaxLogStorage()
    {
        return maxLogStorage;
    }

    public long getTentativeTransmissionsInterval()
    {
        return tentativeTransmissionsInterval;
    }

    public long getMinCollectTime()
    {
        return minCollectTime;
    }

    /**
     * Overwrites every field in place, so callers already holding this object see the defaults
     * afterwards; LocationSdkConfig.reset calls it instead of building a new instance.
     */
    protected void resetToDefaults()
    {
        activeTime = DEFAULT_ACTIVE_TIME;
        inactiveTime = DEFAULT_INACTIVE_TIME;
        // 30 KiB
        maxTransferOver3G = 30720L;
        // 1 MiB
        maxLogStorage = 1048576L;
        minCollectTime = DEFAULT_MIN_COLLECT_TIME;
        tentativeTransmissionsInterval = DEFAULT_TENTATIVE_TRANSMISSIONS_INTERVAL;
    }

    @Override
    public String toString()
    {
        // The labels keep an m prefix, and one reads Transference, so they differ from the field
        // names; log searches must use these labels.
        return "CrowdSourcingConfig{" +
                "mActiveTime=" + activeTime +
                ", mInactiveTime=" + inactiveTime +
                ", mMaxTransferenceOver3G=" + maxTransferOver3G +
                ", mMaxLogStorage=" + maxLogStorage +
                ", mTentativeTransmissionsInterval=" + tentativeTransmissionsInterval +
                ", mMinCollectTime=" + minCollectTime +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        boolean toRet = this == o;
        // Using getClass rather than instanceof means a subclass instance never equals a plain
        // CrowdSourcingConfig, which keeps equals symmetric.
        if ( !toRet && o != null && getClass() == o.getClass() )
        {
            CrowdSourcingConfig that = (CrowdSourcingConfig) o;
            // Fields are compared in declaration order, and the first mismatch returns false; only
            // when all earlier fields match does the minCollectTime comparison decide.
            if (activeTime != that.activeTime)
            {
                return false;
            }
            else if (inactiveTime != that.inactiveTime)
            {
                return false;
            }
            else if (maxTransferOver3G != that.maxTransferOver3G)
            {
                return false;
            }
            else if (maxLogStorage != that.maxLogStorage)
            {
                return false;
            }
            else if (tentativeTransmissionsInterval != that.tentativeTransmissionsInterval)
            {
                return false;
            }
            else
            {
                return minCollectTime == that.minCollectTime;
            }
        }
        return toRet;
    }

    @Override
    public int hashCode()
    {
        // Each long is folded into an int by xoring its high and low halves, the same fold
        // Long.hashCode uses. With the defaults the high halves are zero, so 1,800,000 folds to
        // 1,800,000. The multiply by 31 then makes the result depend on field order.
        int result = (int) (activeTime ^ (activeTime >>> 32));
        result = 31 * result + (int) (inactiveTime ^ (inactiveTime >>> 32));
        result = 31 * result + (int) (maxTransferOver3G ^ (maxTransferOver3G >>> 32));
        result = 31 * result + (int) (maxLogStorage ^ (maxLogStorage >>> 32));
        result = 31 * result + (int) (tentativeTransmissionsInterval ^ (tentativeTransmissionsInterval >>> 32));
        result = 31 * result + (int) (minCollectTime ^ (minCollectTime >>> 32));
        return result;
    }
}
