/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), which ships
 * with the Android build tools and no registry: the same calls, done in plain Java on the CPU.
 */
package android.support.v8.renderscript;

/** Base of the app's own kernels, which do their work in Java here. */
public class ScriptC extends Script {
    protected ScriptC(RenderScript rs) {
        super(rs);
    }
}
