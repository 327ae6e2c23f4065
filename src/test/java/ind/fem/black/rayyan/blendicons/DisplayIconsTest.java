/*
 * Opens the icon display screen with a pack package name in its intent, and checks that the pack's
 * icons load into a grid as bitmaps and that tapping one shows a toast with the icon's name.
 */
package ind.fem.black.rayyan.blendicons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import ind.fem.black.rayyan.blendicons.device.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DisplayIconsTest {
    @Before
    public void setUp() {
        TestSupport.startDevice();
    }

    @Test
    public void packIconsShowInTheGridAndATapNamesTheIcon() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayIconsActivity.class)
                .putExtra("iconPackgaeName", StandInDevice.PACK_GAMMA);
        DisplayIconsActivity activity = Robolectric.buildActivity(DisplayIconsActivity.class, intent).setup().get();
        // Idling lets the icon loading finish, after which the latest dialog must no longer be
        // showing.
        TestSupport.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        GridView grid = activity.findViewById(R.id.icons_grid);
        // The Gamma pack has three icons; position 1 is clock, decoded at 48 pixels wide.
        assertEquals(3, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(1, null, grid);
        Bitmap clock = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.icon_img)).getDrawable()).getBitmap();
        assertNotNull(clock);
        assertEquals(48, clock.getWidth());

        // Clicking position 1 with id 1 gives the toast "You Clicked at clock".
        grid.performItemClick(cell, 1, 1);
        assertEquals("You Clicked at clock", ShadowToast.getTextOfLatestToast());
    }
}
