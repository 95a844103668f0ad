/*
 * Wraps a RenderScript context and the allocations for one input bitmap and one output bitmap, and
 * leaves the actual kernel to subclasses. Construction sets everything up, applyFilter can then
 * run repeatedly, and release tears it all down.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Applies Render Script to bitmap image.
 */
public abstract class RenderScriptFilter {
	private RenderScript renderScript;
	private Allocation inputAllocation;
	private Allocation outputAllocation;
	private Bitmap output;
	private ScriptC script;

	public RenderScriptFilter(Context context, Bitmap input, Bitmap output) {
		this.output = output;
		renderScript = RenderScript.create(context);
		inputAllocation = Allocation.createFromBitmap(renderScript, input);
		outputAllocation = Allocation.createFromBitmap(renderScript, output);
		// createScript is called from this constructor, so it runs before any subclass field
		// initializers.
		script = createScript(renderScript);
	}

	public final void applyFilter(float level) {
		runScript(level, inputAllocation, outputAllocation);
		
		// copies the result into the output bitmap
		outputAllocation.copyTo(output);
	}

	public abstract ScriptC createScript(RenderScript renderScript);

	public abstract void runScript(float level, Allocation inputAllocation, Allocation outputAllocation);

	public final RenderScript getRenderScript() {
		return renderScript;
	}

	public final Allocation getOutputAllocation() {
		return outputAllocation;
	}

	/**
	 * Destroys the script and allocations before the RenderScript context that created them. Each
	 * destroy sits in its own try, so one failure does not skip the rest; applyFilter must not be
	 * called afterwards.
	 */
	public final void release() {
		output = null;
		try {
			script.destroy();
		} catch (Exception e) {
			// ignored
		}
		try {
			outputAllocation.destroy();
		} catch (Exception e) {
			// ignored
		}
		try {
			inputAllocation.destroy();
		} catch (Exception e) {
			// ignored
		}
		try {
			renderScript.destroy();
		} catch (Exception e) {
			// ignored
		}
	}
}
