/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), which ships
 * with the Android build tools and no registry: the same calls, done in plain Java on the CPU.
 */
package android.support.v8.renderscript;

public class BaseObj {
    private boolean destroyed;

    protected void checkValid() {
        if (destroyed) {
            throw new RSRuntimeException("Object already destroyed");
        }
    }

    public void destroy() {
        checkValid();
        destroyed = true;
    }
}
