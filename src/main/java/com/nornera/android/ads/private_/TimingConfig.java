/*
 * Holds the viewability timing settings read from JSON (view time, video time and the fraction of
 * the ad that must be visible) and starts from fixed defaults.
 */
package com.nornera.android.ads.private_;

import com.nornera.android.core.serialization.json.JsonableModel;

public class TimingConfig extends JsonableModel
{
    @JsonField(key = "ad_view_time")
    private int adViewTime;

    @JsonField(key = "video_time")
    private int videoTime;

    @JsonField(key = "view_ratio")
    private float viewRatio;

    /**
     * A new instance holds the defaults, since the constructor delegates to reset.
     */
    public TimingConfig()
    {
        reset();
    }

    /**
     * The defaults are 1000 for the ad view time, 2000 for the video time, and a view ratio of
     * 0.5.
     */
    public void reset()
    {
        adViewTime = 1000;
        videoTime = 2000;
        viewRatio = 0.5F;
    }

    public int getAdViewTime()
    {
        return adViewTime;
    }

    public int getVideoTime()
    {
        return videoTime;
    }

    /**
     * Truncates toward zero: 0.5 gives 50 and 0.333 gives 33.
     */
    public int getViewRatioPercent()
    {
        return (int) (viewRatio * 100);
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        TimingConfig that = (TimingConfig) o;

        if(adViewTime != that.adViewTime) return false;
        if(videoTime != that.videoTime) return false;
        return Float.compare(that.viewRatio, viewRatio) == 0;

    }

    @Override
    public int hashCode()
    {
        int result = adViewTime;
        result = 31 * result + videoTime;
        // Because -0.0f == +0.0f, both zeros hash to 0 here, while equals still tells them apart
        // through Float.compare.
        result = 31 * result + (viewRatio != +0.0f ? Float.floatToIntBits(viewRatio) : 0);
        return result;
    }
}
