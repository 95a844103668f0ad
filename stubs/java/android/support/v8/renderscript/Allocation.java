/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), which ships
 * with the Android build tools and no registry: the same calls, done in plain Java on the CPU.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/** A 2D block of ARGB pixels. */
public class Allocation extends BaseObj {
    public static final int USAGE_SCRIPT = 0x0001;
    public static final int USAGE_GRAPHICS_TEXTURE = 0x0002;

    public enum MipmapControl {
        MIPMAP_NONE, MIPMAP_FULL, MIPMAP_ON_SYNC_TO_TEXTURE
    }

    private final Type type;
    final int[] pixels;

    private Allocation(RenderScript rs, Type type) {
        rs.checkValid();
        this.type = type;
        this.pixels = new int[type.getX() * type.getY()];
    }

    /**
     * This stub ignores mips and usage and only copies the pixels, while the real library applies
     * both when it creates the allocation.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
        Allocation allocation = new Allocation(rs, new Type(bitmap.getWidth(), bitmap.getHeight()));
        allocation.copyFrom(bitmap);
        return allocation;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return createFromBitmap(rs, bitmap, MipmapControl.MIPMAP_NONE, USAGE_SCRIPT);
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(rs, type);
    }

    public Type getType() {
        return type;
    }

    private void checkSize(int width, int height) {
        if (width != type.getX() || height != type.getY()) {
            throw new RSIllegalArgumentException("Size mismatch: " + width + "x" + height + " and " + type.getX() + "x" + type.getY());
        }
    }

    public void copyFrom(Bitmap bitmap) {
        checkValid();
        checkSize(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(pixels, 0, type.getX(), 0, 0, type.getX(), type.getY());
    }

    public void copyTo(Bitmap bitmap) {
        checkValid();
        checkSize(bitmap.getWidth(), bitmap.getHeight());
        if (bitmap.isMutable()) {
            bitmap.setPixels(pixels, 0, type.getX(), 0, 0, type.getX(), type.getY());
            return;
        }
        // RenderScript also writes into an immutable ARGB_8888 bitmap: its memory is RGBA bytes,
        // premultiplied by alpha.
        java.nio.ByteBuffer raw = java.nio.ByteBuffer.allocate(pixels.length * 4);
        for (int pixel : pixels) {
            int alpha = pixel >>> 24;
            raw.put((byte) (((pixel >> 16) & 0xff) * alpha / 255)).put((byte) (((pixel >> 8) & 0xff) * alpha / 255))
                    .put((byte) ((pixel & 0xff) * alpha / 255)).put((byte) alpha);
        }
        raw.rewind();
        bitmap.copyPixelsFromBuffer(raw);
    }

    /**
     * This stub has no length check, so a short array throws ArrayIndexOutOfBoundsException; the
     * real library throws RSIllegalArgumentException instead.
     */
    public void copyFrom(int[] data) {
        checkValid();
        System.arraycopy(data, 0, pixels, 0, pixels.length);
    }

    public void copyTo(int[] data) {
        checkValid();
        System.arraycopy(pixels, 0, data, 0, pixels.length);
    }
}
