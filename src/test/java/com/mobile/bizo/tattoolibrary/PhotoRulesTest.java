/*
 * Tests that a tattoo layer's undo entries survive a save and restore and revert its values, that
 * rendering stacks the photo and layers in order, and that a large photo still decodes. Each test
 * builds layers through the tattoo helper, which gives every layer a solid 20 by 20 bitmap placed
 * by a translation matrix. The undo tests read the stack through drain, and the last two tests
 * call the static render and load helpers directly.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.mobile.bizo.common.BitmapHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

/** The rules the photo jobs rest on: undo entries saved and replayed, the render order, and the photo decode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoRulesTest {
    /**
     * The Robolectric application context, shared by every layer and view the tests build.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * The layer starts in MOVE mode at the translation (x, y). The number given here is the id
     * that the restore test later passes to the two-argument constructor.
     */
    private TattooPicture tattoo(int id, int color, float x, float y) {
        TattooPicture tattoo = new TattooPicture(context, id, "t" + id, solid(20, 20, color),
                "asset=tattoos/transparent_tattoo.png", false, true);
        tattoo.setMode(EffectFragment.Mode.MOVE);
        Matrix matrix = new Matrix();
        matrix.setTranslate(x, y);
        tattoo.setMatrix(matrix);
        return tattoo;
    }

    /**
     * Popping empties the stack, so a layer can be drained only once, and the list runs from the
     * newest entry to the oldest.
     */
    private static List<String> drain(TattooPicture tattoo) {
        List<String> saved = new ArrayList<String>();
        UndoAction action;
        while ((action = tattoo.popAction()) != null) {
            saved.add(action.toSavedString());
        }
        return saved;
    }

    @Test
    public void undoEntriesAreSavedAndReplayedInOrderAfterARestore() {
        TattooPicture tattoo = tattoo(5, Color.BLUE, 10, 20);
        tattoo.pushMatrixAction();
        tattoo.pushScaleAction();
        tattoo.setScale(0.3f);
        tattoo.pushColorAction();
        tattoo.setColor(Color.GREEN, 0xff000010);
        tattoo.pushClearAction();
        tattoo.pushBrightnessAction();
        tattoo.pushContrastAction();
        tattoo.pushOpacityAction();
        tattoo.pushSaturationAction();
        tattoo.pushBlurAction();
        tattoo.pushResetAction();
        // an erase stroke: a new path at touch-down, then the circles
        tattoo.commitStroke();
        tattoo.addCircle(5, 5, 3);
        // reapplyAll runs before the restore, so the restored layer reads back the scale, colour
        // and erased path set above.
        tattoo.reapplyAll();

        TattooPicture restored = new TattooPicture(context, 5);
        assertEquals(0.3f, restored.getScale(), 0f);
        assertEquals(Color.GREEN, restored.getHue());
        RectF erased = new RectF();
        restored.currentPath().computeBounds(erased, true);
        // The erase circle at (5, 5) with radius 3 gives the bounds 2 to 8 on both axes.
        assertEquals(new RectF(2, 2, 8, 8), erased);

        List<String> expected = Arrays.asList("erase=", "flipVertical=", "blur=0.01", "brightness=0.0",
                "contrast=1.0", "width=1.0", "height=1.0", "flipHorizontal=", "color=-1,-16777216",
                "transparency=0.8", "position=1.0,0.0,10.0,0.0,1.0,20.0,0.0,0.0,1.0", "add=");
        List<String> replayed = drain(restored);
        assertEquals(expected, replayed);
        // The restored layer and the original must give the same list, so the saved strings replay
        // in the same order.
        assertEquals(expected, drain(tattoo));
    }

    @Test
    public void undoEntriesPutTheValuesBackOnTheLayer() {
        EffectView view = new EffectView(context);
        view.setTattoos(new LinkedList<TattooPicture>());
        TattooPicture tattoo = tattoo(6, Color.BLUE, 0, 0);
        view.addTattoo(tattoo, true);
        // A copy, so the postTranslate below changes only the live matrix and not this reference.
        Matrix placed = new Matrix(tattoo.getMatrix());

        tattoo.pushMatrixAction();
        tattoo.getMatrix().postTranslate(7, 9);
        tattoo.pushScaleAction();
        view.setTattooTransparency(0.25f);
        tattoo.pushColorAction();
        view.setTattooPosition(Color.RED, Color.BLACK);
        tattoo.commitStroke();
        tattoo.addCircle(4, 4, 2);

        // Each pop undoes the newest remaining push, first the stroke and then the colour, scale
        // and matrix, and each value is checked once its entry is applied.
        tattoo.popAction().applyTo(view);
        assertTrue(tattoo.currentPath().isEmpty());
        tattoo.popAction().applyTo(view);
        assertEquals(Color.WHITE, tattoo.getHue());
        tattoo.popAction().applyTo(view);
        assertEquals(0.8f, tattoo.getScale(), 0f);
        tattoo.popAction().applyTo(view);
        assertEquals(placed, tattoo.getMatrix());
        // At least one entry still lies below the four pushed in this test.
        assertFalse(tattoo.popAction() == null);
    }

    @Test
    public void renderDrawsThePhotoThenEachTattooWithItsErasedHolesAndTransparency() {
        Bitmap photo = solid(60, 40, Color.RED);
        TattooPicture under = tattoo(1, Color.BLUE, 0, 0);
        under.setScale(1f);
        TattooPicture over = tattoo(2, Color.GREEN, 10, 0);
        over.setScale(0.5f);
        // a hole in the lower layer, in its own pixels: the photo shows through
        under.addCircle(3, 15, 2);

        Bitmap out = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        // The layers are drawn in list order, so over is drawn after under.
        EffectView.renderEffect(photo, out, new Matrix(), Arrays.asList(under, over), EffectFilter.NONE, null);

        // The point (50, 30) lies outside both layers, under at x 0 to 20 and over at x 10 to 30,
        // so only the photo shows.
        assertEquals(Color.RED, out.getPixel(50, 30));
        assertEquals(Color.BLUE, out.getPixel(5, 5));
        assertEquals(Color.RED, out.getPixel(3, 15));
        // the upper layer at half strength over the lower one
        int mixed = out.getPixel(15, 5);
        // The test treats over's scale of 0.5 as half strength, so green is about 255 × 0.5 ≈ 128
        // and half the blue, about 127, remains. The tolerances allow for rounding.
        assertEquals(0, Color.red(mixed), 2);
        assertEquals(128, Color.green(mixed), 3);
        assertEquals(127, Color.blue(mixed), 3);
        // and over the photo alone
        int overPhoto = out.getPixel(25, 5);
        // The point (25, 5) is covered by over alone, so half of the photo's red, about 127,
        // remains.
        assertEquals(127, Color.red(overPhoto), 3);
        assertEquals(128, Color.green(overPhoto), 3);
    }

    @Test
    public void aLargePhotoTheRegionDecoderCannotReadIsLoadedWholeWithEveryStreamClosed() throws Exception {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                image.setRGB(x, y, 0xff0000);
            }
        }
        // Per the test name, the GIF is meant to force the fallback path that loads the whole
        // image.
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", gif);
        final byte[] bytes = gif.toByteArray();
        // Each stream the supplier opens adds one and each close subtracts one, so a final count
        // of 0 means every opened stream was closed.
        final int[] open = {0};
        Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        BitmapHelper.loadBitmap(() -> {
            open[0]++;
            return new ByteArrayInputStream(bytes) {
                @Override
                public void close() throws IOException {
                    open[0]--;
                    super.close();
                }
            };
        }, bitmap, Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));

        // The 100 by 100 red image must still fill the 50 by 50 target with red.
        assertEquals(Color.RED, bitmap.getPixel(10, 10));
        assertEquals(0, open[0]);
    }
}
