/*
 * Drives the filter screens end to end. Each test saves a pack row, opens FilterActivity or
 * FilterActivityAdvanced through a customize screen's filters button, and taps filter labels in
 * the list to get their dialogs. It then checks the preview grid's first cell and the pack's row
 * in BlendActivity.db. The screens keep their adapter, grid and filter values in static fields,
 * which the tests read directly. AsyncTasks run on the calling thread unless a test swaps the
 * executor, as the last test does.
 */
package ind.fem.black.rayyan.blendicons.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import ind.fem.black.rayyan.blendicons.BlendActivity;
import ind.fem.black.rayyan.blendicons.BlendIconEntity;
import ind.fem.black.rayyan.blendicons.BuildPackTest;
import ind.fem.black.rayyan.blendicons.CustomizeActivity;
import ind.fem.black.rayyan.blendicons.CustomizeActivityAdvanced;
import ind.fem.black.rayyan.blendicons.ManualIconPickerActivity;
import ind.fem.black.rayyan.blendicons.R;
import ind.fem.black.rayyan.blendicons.TestSupport;
import ind.fem.black.rayyan.blendicons.device.StandInDevice;

import it.gmariotti.cardslib.library.internal.CardArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    @Before
    public void setUp() {
        TestSupport.startDevice();
    }

    /** A saved pack row as the customize screens leave it, the alpha pack its default. */
    private static void pack(int type, String packages, String filterName, String filterValue) {
        // The filter is written as a second step, into the row whose id savedPack leaves in
        // BlendActivity.iconPackID.
        BuildPackTest.savedPack("Mine", type, packages, packages, "0");
        // A null filterName skips the update and leaves the row as savedPack wrote it.
        if (filterName != null) {
            BlendIconEntity row = new BlendIconEntity();
            row.setId(BlendActivity.iconPackID);
            row.setFilterName(filterName);
            row.setFilterValue(filterValue);
            BlendActivity.db.updateBlendIcon(row);
        }
    }

    /** Opens the screen through the customize screen's filters button. */
    private static <T extends Activity> T open(Class<? extends Activity> customize, Class<T> screen) {
        Activity from = Robolectric.buildActivity(customize).setup().get();
        from.findViewById(R.id.select_iconpacks_filters).performClick();
        // The screen is built from the very intent the button started, so whatever the customize
        // screen put on it reaches the screen.
        T activity = Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
        // Runs the main-looper work queued during setup before the test reads the list or grid.
        TestSupport.idle();
        return activity;
    }

    /** The preview grid's first cell (the chrome icon) as the screen draws it. */
    private static Bitmap cell(BaseAdapter adapter, GridView grid) {
        // getView with no convert view gives a fresh cell; the idle lets work it posted to the
        // main looper finish before the drawable is read.
        ImageView view = (ImageView) adapter.getView(0, null, grid);
        TestSupport.idle();
        // The cast fails with ClassCastException if the cell holds anything but a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static Dialog tap(Activity activity, String filter) {
        ListView list = activity.findViewById(R.id.filterList);
        // getPosition returns -1 for a label the adapter lacks, and getView(-1, ...) then fails,
        // so filter must be one of the listed labels.
        int pos = ((ArrayAdapter<String>) list.getAdapter()).getPosition(filter);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        // A dialog shown through a fragment is only added once pending transactions run, before
        // latestDialog idles and reads it.
        activity.getFragmentManager().executePendingTransactions();
        return TestSupport.latestDialog();
    }

    private static BlendIconEntity row() {
        // Read afresh on each call, so the asserts see what the last save wrote.
        return BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
    }

    private static int centre(Bitmap b) {
        // For a bitmap 48 by 48 this is pixel (24, 24); odd sizes round down.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** The centre pixel of a drawable of the alpha pack, read from its resources. */
    private static int alphaIcon(String name) throws Exception {
        // The expected colour is read from the alpha pack's own resources, not from anything the
        // screen drew.
        Context alpha = RuntimeEnvironment.getApplication().createPackageContext(StandInDevice.PACK_ALPHA, 0);
        // getIdentifier gives 0 for an unknown name, decodeResource then returns null, and centre
        // throws.
        return centre(BitmapFactory.decodeResource(alpha.getResources(),
                alpha.getResources().getIdentifier(name, "drawable", StandInDevice.PACK_ALPHA)));
    }

    /**
     * A type 1 blend of alpha and beta, taken through contrast, blur, tint, colour filter, a
     * refused save and clear.
     */
    @Test
    public void filterJobOnBlendPack() throws Exception {
        pack(1, StandInDevice.PACK_ALPHA + "," + StandInDevice.PACK_BETA, null, null);
        FilterActivity activity = open(CustomizeActivity.class, FilterActivity.class);
        ListView list = activity.findViewById(R.id.filterList);
        // The plain screen lists 47 filter labels and previews 6 icons.
        assertEquals(47, list.getAdapter().getCount());
        // The grid must hold the same adapter object as the static field, or cell() would draw
        // from an adapter not on screen.
        assertEquals(FilterActivity.imageAdapter, FilterActivity.grid.getAdapter());
        assertEquals(6, FilterActivity.imageAdapter.getCount());
        int plain = centre(cell(FilterActivity.imageAdapter, FilterActivity.grid));
        // With no filter saved, the first cell is alpha's chrome unchanged; plain is the baseline
        // for every later comparison.
        assertEquals(alphaIcon("chrome"), plain);

        MaterialDialog input = (MaterialDialog) tap(activity, FilterUtils.CONTRAST);
        ((EditText) input.getCustomView().findViewById(R.id.iconpackname)).setText("3");
        input.getActionButton(DialogAction.POSITIVE).performClick();
        // Contrast 3 differs from the default, so the cell changes; FilterUtilsTest shows that 2
        // draws the same as the default.
        assertNotEquals(plain, centre(cell(FilterActivity.imageAdapter, FilterActivity.grid)));
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(FilterUtils.CONTRAST, row().getFilterName());
        // The value is saved as a float string, so 3 comes back as "3.0".
        assertEquals("3.0", row().getFilterValue());

        MaterialDialog blur = (MaterialDialog) tap(activity, FilterUtils.BLUR);
        EditText radius = blur.getCustomView().findViewById(R.id.iconpackname);
        radius.setText("30");
        // A radius of 30 keeps OK disabled while 4 enables it, so the dialog bounds the radius
        // between them.
        assertFalse(blur.getActionButton(DialogAction.POSITIVE).isEnabled());
        radius.setText("4");
        blur.getActionButton(DialogAction.POSITIVE).performClick();
        // The sample icons are of one colour, which a blur keeps; the radius is what changes.
        assertEquals(4f, FilterActivity.filterValue, 0f);

        // Row 1 of the shape list cuts a circle: the corner turns transparent and the centre is
        // tinted.
        TestSupport.clickItem(tap(activity, FilterUtils.TINT), 1);
        Bitmap circle = cell(FilterActivity.imageAdapter, FilterActivity.grid);
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        assertNotEquals(plain, centre(circle));
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(FilterUtils.TINT, row().getFilterName());
        // The chosen shape's row index is what gets saved, as a float string.
        assertEquals("1.0", row().getFilterValue());

        Dialog picker = tap(activity, FilterUtils.COLORFILTER);
        // OK with no colour chosen applies the picker's starting colour, which still changes the
        // cell.
        picker.findViewById(R.id.okColorButton).performClick();
        assertNotEquals(plain, centre(cell(FilterActivity.imageAdapter, FilterActivity.grid)));
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Without the full version, saving a colour filter opens the pro dialog, whose first
        // TextView is its title.
        Dialog pro = TestSupport.latestDialog();
        assertEquals(activity.getString(R.string.pro_title),
                TestSupport.find(pro.getWindow().getDecorView(), TextView.class).getText().toString());
        // The refused save leaves TINT from the earlier save in the row.
        assertEquals(FilterUtils.TINT, row().getFilterName());

        // Clear empties the name and writes -111, the value FilterUtils treats as each filter's
        // default, and the preview returns to plain.
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        assertEquals("", row().getFilterName());
        assertEquals("-111", row().getFilterValue());
        assertEquals(plain, centre(cell(FilterActivity.imageAdapter, FilterActivity.grid)));
    }

    /**
     * A type 2 pack of alpha alone with a "full" purchase recorded, so mixer and tritone can be
     * saved.
     */
    @Test
    public void filterJobOnAdvancedPackWithFullVersion() {
        pack(2, StandInDevice.PACK_ALPHA, null, null);
        BlendActivity.db.addIAP("full");
        FilterActivityAdvanced activity = open(CustomizeActivityAdvanced.class, FilterActivityAdvanced.class);
        // The advanced screen leaves mode at 2, which FilterUtils checks to read that screen's
        // mixer list.
        assertEquals(2, BlendActivity.mode);
        int plain = centre(cell(FilterActivityAdvanced.imageAdapter, FilterActivityAdvanced.grid));

        MaterialDialog mixer = (MaterialDialog) tap(activity, FilterUtils.MIXER);
        // Rows 0 and 1 are chosen in that order, and the saved value names them as Blur then
        // Contrast.
        TestSupport.clickItem(mixer, 0);
        TestSupport.clickItem(mixer, 1);
        mixer.getActionButton(DialogAction.POSITIVE).performClick();
        // OK opens a second list; its row 0 gives the 0.0 that ends the saved value.
        TestSupport.clickItem(TestSupport.latestDialog(), 0);
        assertNotEquals(plain, centre(cell(FilterActivityAdvanced.imageAdapter, FilterActivityAdvanced.grid)));
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(FilterUtils.MIXER, row().getFilterName());
        // The names are saved comma-separated in the order chosen, then that row's index as a
        // float.
        assertEquals("Blur,Contrast,0.0", row().getFilterValue());

        Dialog picker = tap(activity, FilterUtils.TRITONE);
        picker.findViewById(R.id.okColorButton).performClick();
        // After the colour picker a list opens; row 2 is saved as 2.0.
        TestSupport.clickItem(TestSupport.latestDialog(), 2);
        assertNotEquals(plain, centre(cell(FilterActivityAdvanced.imageAdapter, FilterActivityAdvanced.grid)));
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(FilterUtils.TRITONE, row().getFilterName());
        // The colour is stored as its signed int, then a comma and the chosen row as a float.
        assertEquals("-536902524,2.0", row().getFilterValue());
    }

    /**
     * Each row is read back by a freshly set-up FilterActivity, built with no intent, which splits
     * the saved value into its static fields.
     */
    @Test
    public void savedValuesAreReadBackAsSaveWroteThem() throws Exception {
        pack(1, StandInDevice.PACK_ALPHA, FilterUtils.MIXER, "Blur,Contrast,2.0");
        Robolectric.buildActivity(FilterActivity.class).setup();
        TestSupport.idle();
        // For a mixer the whole string is kept, and the number after the last comma becomes
        // filterValue.
        assertEquals("Blur,Contrast,2.0", FilterActivity.stringFilterValue);
        assertEquals(2f, FilterActivity.filterValue, 0f);
        Bitmap mixed = cell(FilterActivity.imageAdapter, FilterActivity.grid);
        assertEquals(0, Color.alpha(mixed.getPixel(0, 0)));
        assertNotEquals(alphaIcon("chrome"), centre(mixed));

        pack(1, StandInDevice.PACK_ALPHA, FilterUtils.TRITONE, "-16776961,1.0");
        Robolectric.buildActivity(FilterActivity.class).setup();
        // For tritone the part before the comma stays a string and the number after it becomes
        // filterValue.
        assertEquals("-16776961", FilterActivity.stringFilterValueForTritone);
        assertEquals(1f, FilterActivity.filterValue, 0f);

        // A value that is no number at all.
        pack(1, StandInDevice.PACK_ALPHA, FilterUtils.CONTRAST, "abc");
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class).setup().get();
        TestSupport.idle();
        // Unparseable input falls back to -111.
        assertEquals(-111f, FilterActivity.filterValue, 0f);
        int byDefault = centre(cell(FilterActivity.imageAdapter, FilterActivity.grid));
        MaterialDialog input = (MaterialDialog) tap(activity, FilterUtils.CONTRAST);
        ((EditText) input.getCustomView().findViewById(R.id.iconpackname)).setText("2");
        input.getActionButton(DialogAction.POSITIVE).performClick();
        // With filterValue at -111, entering 2 draws the same cell, as contrast 2 and -111 agree
        // in FilterUtilsTest.
        assertEquals(byDefault, centre(cell(FilterActivity.imageAdapter, FilterActivity.grid)));
    }

    /**
     * With INVERT saved, the manual picker shows each candidate with the pack's filter applied.
     */
    @Test
    public void pickerCandidatesAreFiltered() throws Exception {
        pack(1, StandInDevice.PACK_ALPHA + "," + StandInDevice.PACK_BETA, FilterUtils.INVERT, null);
        Activity customize = Robolectric.buildActivity(CustomizeActivity.class).setup().get();
        customize.findViewById(R.id.select_icontype).performClick();
        ManualIconPickerActivity picker = Robolectric.buildActivity(ManualIconPickerActivity.class,
                shadowOf(customize).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        ListView cards = picker.findViewById(R.id.list);
        CardArrayAdapter adapter = (CardArrayAdapter) cards.getAdapter();
        int chrome = 0;
        // Scans the cards for Chrome's title; without such a card getItem runs past the end and
        // throws.
        while (!adapter.getItem(chrome).getTitle().equals("Chrome")) {
            chrome++;
        }
        adapter.getView(chrome, null, cards).performClick();
        Dialog dialog = TestSupport.latestDialog();
        ListView candidates = TestSupport.find(dialog.getWindow().getDecorView(), ListView.class);
        // Item 1 of the candidates list is expected to be alpha's chrome drawable after inversion.
        int shown = centre(((BitmapDrawable) candidates.getAdapter().getItem(1)).getBitmap());
        int p = alphaIcon("chrome");
        // Inversion maps each channel c to 255 - c and the expected colour is opaque; a channel of
        // 200 becomes 55.
        assertEquals(Color.rgb(255 - Color.red(p), 255 - Color.green(p), 255 - Color.blue(p)), shown);
    }

    /** Runs the queued tasks on a worker thread each, as a device does, the screen already showing. */
    private static void runOnWorker(List<Runnable> tasks) throws InterruptedException {
        // Each task runs alone on its own thread and ends before the next starts. Idling after
        // each join delivers what it posted to the main looper. Tasks queued during that idle join
        // the list and run in the same loop.
        while (!tasks.isEmpty()) {
            // remove(0) takes tasks in the order they were queued.
            Thread worker = new Thread(tasks.remove(0));
            worker.start();
            worker.join();
            TestSupport.idle();
        }
    }

    /** Types the text into the filter's number dialog and tells whether OK may be pressed. */
    private static boolean okEnabled(Activity activity, String filter, String text) {
        MaterialDialog input = (MaterialDialog) tap(activity, filter);
        ((EditText) input.getCustomView().findViewById(R.id.iconpackname)).setText(text);
        boolean enabled = input.getActionButton(DialogAction.POSITIVE).isEnabled();
        // Dismissed so the next tap's latestDialog finds only its own dialog.
        input.dismiss();
        return enabled;
    }

    /**
     * AsyncTasks wait in a list instead of running at once, so each screen first shows with its
     * background work pending. runOnWorker then runs that work off the main thread.
     */
    @Test
    public void screensAreSetUpOnTheMainThreadAndASignAloneIsNoNumber() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        // Replaces startDevice's run-at-once executor for the rest of this test.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        pack(1, StandInDevice.PACK_ALPHA, null, null);
        FilterActivity plain = open(CustomizeActivity.class, FilterActivity.class);
        runOnWorker(tasks);
        // The list's click listener and the grid's adapter must be in place after the work ran on
        // worker threads.
        assertNotNull(((ListView) plain.findViewById(R.id.filterList)).getOnItemClickListener());
        assertEquals(FilterActivity.imageAdapter, FilterActivity.grid.getAdapter());
        // A lone "-" is no number, so OK stays disabled.
        assertFalse(okEnabled(plain, FilterUtils.CONTRAST, "-"));

        // A second row, now of type 2 with the full version, opens the advanced screen.
        pack(2, StandInDevice.PACK_ALPHA, null, null);
        BlendActivity.db.addIAP("full");
        FilterActivityAdvanced advanced = open(CustomizeActivityAdvanced.class, FilterActivityAdvanced.class);
        runOnWorker(tasks);
        assertNotNull(((ListView) advanced.findViewById(R.id.filterList)).getOnItemClickListener());
        // A lone "." is refused on the advanced screen, and so is "-" in its blur dialog.
        assertFalse(okEnabled(advanced, FilterUtils.CONTRAST, "."));
        assertFalse(okEnabled(advanced, FilterUtils.BLUR, "-"));
    }
}
