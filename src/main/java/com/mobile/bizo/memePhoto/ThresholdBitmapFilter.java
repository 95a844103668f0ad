/*
 * Thresholds a bitmap on the RenderScript path of RenderScriptFilter. createScript builds the
 * ThresholdScript and keeps it, and runScript sets the threshold to the given value and applies it
 * from input to output.
 */
package com.mobile.bizo.memePhoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

import com.mobile.bizo.tattoolibrary.RenderScriptFilter;

public final class ThresholdBitmapFilter extends RenderScriptFilter {
    private ThresholdScript script;

    public ThresholdBitmapFilter(Context context, Bitmap bitmap, Bitmap preview) {
        super(context, bitmap, preview);
    }
    
    @Override
    public final ScriptC createScript(RenderScript rs) {
        this.script = new ThresholdScript(rs);
        return this.script;
    }
    
    @Override
    public final void runScript(float value, Allocation input, Allocation output) {
        // Relies on createScript having run first, since script is only assigned there.
        script.setThreshold(value);
        script.apply(input, output);
    }
}
