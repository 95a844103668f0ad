/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), which ships
 * with the Android build tools and no registry: the same calls, done in plain Java on the CPU.
 */
package android.support.v8.renderscript;

/** Only 4-channel 8-bit pixels (ARGB_8888 bitmaps) are supported. */
public class Element extends BaseObj {
    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        rs.checkValid();
        return new Element();
    }
}
