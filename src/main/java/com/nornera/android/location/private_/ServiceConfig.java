/*
 * Holds one setting, the idle service interval in milliseconds, as a JSON-mapped model bound to
 * the key idle_serv_ls; it is set to 3 minutes on construction and on every resetToDefaults.
 */
package com.nornera.android.location.private_;

import com.nornera.android.core.annotations.AccessedByTests;
import com.nornera.android.core.serialization.json.JsonableModel;

import java.util.concurrent.TimeUnit;

public final class ServiceConfig extends JsonableModel
{
    /**
     * 3 minutes is 180,000 ms.
     */
    private static final long DEFAULT_IDLE_INTERVAL = TimeUnit.MINUTES.toMillis( 3 );

    @AccessedByTests
    @JsonableModel.JsonField(key = "idle_serv_ls")
    long idleServiceInterval;


    public ServiceConfig()
    {
        this.resetToDefaults();
    }

    public final long getIdleServiceInterval()
    {
        return this.idleServiceInterval;
    }

    protected final void resetToDefaults()
    {
        this.idleServiceInterval = DEFAULT_IDLE_INTERVAL;
    }

    @Override
    public final boolean equals( Object o )
    {
        boolean toRet = this == o;
        if( !toRet && o != null && this.getClass() == o.getClass() )
        {
            ServiceConfig that = (ServiceConfig) o;
            return this.idleServiceInterval == that.idleServiceInterval;
        }
        else
        {
            return toRet;
        }
    }

    @Override
    public final int hashCode()
    {
        // Folds the high and low halves; 180,000 fits in 32 bits, so with the default the hash
        // equals the value itself.
        int result = (int) (this.idleServiceInterval ^ this.idleServiceInterval >>> 32);
        return result;
    }
}
