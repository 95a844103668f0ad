/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), which ships
 * with the Android build tools and no registry: the same calls, done in plain Java on the CPU.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private boolean destroyed;

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    void checkValid() {
        if (destroyed) {
            throw new RSRuntimeException("RenderScript context already destroyed");
        }
    }

    /**
     * Returns at once, since forEach here finishes its work before returning, while the library
     * waits for queued work.
     */
    public void finish() {
    }

    public void destroy() {
        checkValid();
        destroyed = true;
    }
}
