/*
 * Calls FilterUtils.applyFilter directly on a 48x48 bitmap of one colour with one white pixel at
 * (10, 20). Comparing output pixels pins down three rules: -111 stands for a filter's default
 * value, the mixer chains names read from a static saved string, and tint's value picks the icon's
 * shape. FilterUtils and the screens keep this state in statics, so tearDown and startDevice reset
 * it around each case.
 */
package ind.fem.black.rayyan.blendicons.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import ind.fem.black.rayyan.blendicons.BlendActivity;
import ind.fem.black.rayyan.blendicons.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterUtilsTest {
    private Drawable icon;

    @Before
    public void setUp() {
        TestSupport.startDevice();
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF607090);
        // The white dot gives the blur an edge to spread; pixel index 20 * 48 + 12 is two columns
        // to its right.
        b.setPixel(10, 20, 0xFFFFFFFF);
        icon = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), b);
    }

    @After
    public void tearDown() {
        // saveFlag and run outlive a call; left set, a later mixer call would reuse the chain
        // resolved before.
        FilterUtils.saveFlag = false;
        FilterUtils.run = false;
        FilterActivity.stringFilterValue = "";
    }

    private Bitmap apply(Drawable d, String name, float value) {
        // applyFilter returns an Object, which is cast to a Bitmap or null.
        return (Bitmap) FilterUtils.applyFilter(d, name, value, RuntimeEnvironment.getApplication());
    }

    private static int[] pixels(Bitmap b) {
        // Row-major order: pixel (x, y) sits at index y * 48 + x in these icons.
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    private Bitmap mixer(String saved) {
        // The mixer reads its chain from this static, not from the value argument.
        FilterActivity.stringFilterValue = saved;
        return apply(icon, FilterUtils.MIXER, 0);
    }

    @Test
    public void minus111IsTheFilterDefaultAndUnknownNamesFilterNothing() {
        // Contrast 2 and -111 give the same first pixel while 3 differs, so -111 acts as 2 for
        // contrast.
        assertEquals(pixels(apply(icon, FilterUtils.CONTRAST, 2f))[0], pixels(apply(icon, FilterUtils.CONTRAST, -111))[0]);
        assertNotEquals(pixels(apply(icon, FilterUtils.CONTRAST, 3f))[0], pixels(apply(icon, FilterUtils.CONTRAST, -111))[0]);
        // Index 20 * 48 + 12 is (12, 20); there blur radius 5 and -111 agree.
        assertEquals(pixels(apply(icon, FilterUtils.BLUR, 5f))[20 * 48 + 12], pixels(apply(icon, FilterUtils.BLUR, -111))[20 * 48 + 12]);
        // Empty or unknown names return null rather than the icon.
        assertNull(apply(icon, "", 0));
        assertNull(apply(icon, "Nonesuch", 0));
    }

    @Test
    public void mixerChainsTheSavedNamesOfTheScreenInUse() {
        Bitmap inverted = apply(icon, FilterUtils.INVERT, 0);
        // Invert then Sepia equals Sepia at its default applied to the inverted icon, so names
        // apply left to right.
        assertEquals(pixels(apply(new BitmapDrawable(null, inverted), FilterUtils.SEPIA, -111))[0],
                pixels(mixer("Invert,Sepia,0.0"))[0]);
        // Inverting twice restores the original colour.
        assertEquals(0xFF607090, pixels(mixer("Invert,Invert,1.0"))[0]);
        // The advanced screen's list counts when BlendActivity.mode is 2.
        BlendActivity.mode = 2;
        FilterActivityAdvanced.stringFilterValue = "Invert";
        // In mode 2 the advanced screen's value is read, so the empty FilterActivity value still
        // inverts.
        assertEquals(pixels(inverted)[0], pixels(mixer(""))[0]);
        FilterActivityAdvanced.stringFilterValue = "";
        BlendActivity.mode = 1;
        // While a pack is built the chain is resolved once.
        FilterUtils.saveFlag = true;
        mixer("Invert");
        // With saveFlag set, "Invert" resolved on the first call serves the next call, whose own
        // string is empty.
        assertEquals(pixels(inverted)[0], pixels(mixer(""))[0]);
        FilterUtils.saveFlag = false;
        FilterUtils.run = false;
        // Once both flags are cleared, an empty chain applies nothing and the colour is unchanged.
        assertEquals(0xFF607090, pixels(mixer(""))[0]);
    }

    @Test
    public void shapeChoiceCutsCircleOrRoundedSquare() {
        Bitmap square = apply(icon, FilterUtils.TINT, 0);
        Bitmap circle = apply(icon, FilterUtils.TINT, 1);
        Bitmap rounded = apply(icon, FilterUtils.TINT, 2);
        assertEquals(255, Color.alpha(square.getPixel(0, 0)));
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
        // (46, 36) lies 22 and 12 from the centre, about 25.1 away, outside a circle of radius 24
        // yet inside the rounded square.
        assertEquals(0, Color.alpha(circle.getPixel(46, 36)));
        assertEquals(255, Color.alpha(rounded.getPixel(46, 36)));
        // Inside both shapes the cut leaves the colour alone.
        assertEquals(square.getPixel(24, 24), circle.getPixel(24, 24));
    }
}
