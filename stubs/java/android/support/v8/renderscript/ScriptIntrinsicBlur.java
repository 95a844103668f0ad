/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), which ships
 * with the Android build tools and no registry: the same calls, done in plain Java on the CPU.
 */
package android.support.v8.renderscript;

/** Gaussian blur of each channel, radius 0 < r <= 25 pixels. */
public class ScriptIntrinsicBlur extends Script {
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur(RenderScript rs) {
        super(rs);
    }

    /**
     * The Element is not checked here, whereas the library throws RSIllegalArgumentException for
     * an element other than U8_4 or U8.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur(rs);
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new RSIllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /**
     * Blurs at once on the calling thread, in a horizontal then a vertical pass, where the library
     * queues the work to run asynchronously.
     */
    public void forEach(Allocation output) {
        checkValid();
        if (input == null) {
            throw new RSRuntimeException("No input set");
        }
        int width = input.getType().getX();
        int height = input.getType().getY();
        float[] kernel = kernel(radius);
        int[] temp = new int[width * height];
        pass(input.pixels, temp, width, height, kernel, true);
        pass(temp, output.pixels, width, height, kernel, false);
    }

    private static float[] kernel(float radius) {
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] k = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            k[i + r] = (float) Math.exp(-(i * i) / (2.0 * sigma * sigma));
            sum += k[i + r];
        }
        for (int i = 0; i < k.length; i++) {
            k[i] /= sum;
        }
        return k;
    }

    private static void pass(int[] src, int[] dst, int width, int height, float[] k, boolean horizontal) {
        int r = k.length / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float a = 0, red = 0, g = 0, b = 0;
                for (int i = -r; i <= r; i++) {
                    int sx = horizontal ? Math.min(width - 1, Math.max(0, x + i)) : x;
                    int sy = horizontal ? y : Math.min(height - 1, Math.max(0, y + i));
                    int c = src[sy * width + sx];
                    float w = k[i + r];
                    a += w * (c >>> 24);
                    red += w * ((c >> 16) & 0xff);
                    g += w * ((c >> 8) & 0xff);
                    b += w * (c & 0xff);
                }
                dst[y * width + x] = (Math.round(a) << 24) | (Math.round(red) << 16) | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }
}
