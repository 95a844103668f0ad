/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), which ships
 * with the Android build tools and no registry: the same calls, done in plain Java on the CPU.
 */
package android.support.v8.renderscript;

public class RSIllegalArgumentException extends RSRuntimeException {
    public RSIllegalArgumentException(String message) {
        super(message);
    }
}
