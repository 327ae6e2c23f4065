package ind.fem.black.rayyan.blendicons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import ind.fem.black.rayyan.blendicons.device.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CustomizeTest {
    private CustomizeActivity activity;

    @Before
    public void setUp() {
        TestSupport.startDevice();
        // The tests set the shared static database handle themselves instead of letting
        // BlendActivity set it.
        BlendActivity.db = MySQLiteHelper.getInstance(RuntimeEnvironment.getApplication());
        BlendIconEntity entity = new BlendIconEntity();
        entity.setNewIconPackName("Mine");
        entity.setIconType(1);
        // addBlendIcon returns the new row id; the activities built later and saved() both go
        // through this static.
        BlendActivity.iconPackID = BlendActivity.db.addBlendIcon(entity);
        // setup() runs the activity through create, start and resume, so its views and click
        // listeners exist.
        activity = Robolectric.buildActivity(CustomizeActivity.class).setup().get();
    }

    /** Opens the pack chooser, checks the rows and presses OK. */
    private MaterialDialog choosePacks(int... rows) {
        activity.findViewById(R.id.select_iconpacks).performClick();
        // Flushes pending fragment transactions so the dialog opened by the click exists before
        // latestDialog looks for it.
        activity.getFragmentManager().executePendingTransactions();
        MaterialDialog dialog = (MaterialDialog) TestSupport.latestDialog();
        for (int row : rows) {
            TestSupport.clickItem(dialog, row);
        }
        // The dialog is returned so a caller can dismiss it when OK leaves it open, as it does
        // when the buy dialog appears instead.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    /**
     * The full-version offer is recognised only by the text of the latest dialog's positive button
     * matching the buy string.
     */
    static void assertProDialog() {
        MaterialDialog pro = (MaterialDialog) TestSupport.latestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.buy), pro.getActionButton(DialogAction.POSITIVE).getText().toString());
    }

    /**
     * Reads the row from the database on every call, so the asserts see only what was saved, not
     * what the activity holds in memory.
     */
    private BlendIconEntity saved() {
        return BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
    }

    @Test
    public void twoPacksAreSavedThreeNeedTheFullVersionOneIsRefused() {
        // A single pack is refused with the min_iconpack_msg toast and nothing is written.
        choosePacks(0);
        assertEquals(activity.getString(R.string.min_iconpack_msg), ShadowToast.getTextOfLatestToast());
        assertNull(saved().getSelectedIconPacks());

        // Three packs without the full version bring up the buy dialog in place of a save; the
        // chooser is dismissed before the next round.
        MaterialDialog chooser = choosePacks(0, 1, 2);
        assertProDialog();
        assertNull(saved().getSelectedIconPacks());
        chooser.dismiss();

        choosePacks(0, 1);
        // Rows 0 and 1 of the chooser are Alpha and Gamma; names and package names are stored as
        // comma-joined lists in the same order.
        assertEquals("Alpha Icons,Gamma Icons", saved().getSelectedIconPacks());
        assertEquals(StandInDevice.PACK_ALPHA + "," + StandInDevice.PACK_GAMMA, saved().getSelectedIconPackPackageName());
    }

    /**
     * The row is an index into the packs chosen before, not into every installed pack.
     */
    private void chooseDefault(int row) {
        activity.findViewById(R.id.select_defaulticonpack).performClick();
        TestSupport.clickItem(TestSupport.latestDialog(), row);
    }

    @Test
    public void defaultPackIsStoredAsIndexIntoTheChosenPacksAndReadBack() {
        // With no default pack chosen, the default icons button only shows a toast and starts no
        // activity.
        activity.findViewById(R.id.select_defaulticons).performClick();
        assertEquals(activity.getString(R.string.select_defaulticonpack_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        choosePacks(0, 1);
        chooseDefault(1);
        // Row 1 over the chosen Alpha and Gamma is stored as the string "1", an index rather than
        // a package name.
        assertEquals("1", saved().getSelectedDefaultIconPack());
        // The static is reset to 0 so that the rebuilt activity has to restore 1 from the stored
        // row.
        BlendActivity.defaultIconPack = 0;
        activity = Robolectric.buildActivity(CustomizeActivity.class).setup().get();
        assertEquals(1, BlendActivity.defaultIconPack);

        activity.findViewById(R.id.display_icons).performClick();
        Intent display = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisplayIconsActivity.class.getName(), display.getComponent().getClassName());
        // Index 1 resolves back to PACK_GAMMA, sent under the extra key "iconPackgaeName".
        assertEquals(StandInDevice.PACK_GAMMA, display.getStringExtra("iconPackgaeName"));
        // Once a default pack exists, this button opens the default icon picker, and
        // select_icontype opens the manual picker.
        activity.findViewById(R.id.select_defaulticons).performClick();
        assertEquals(DefaultIconPickerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.select_icontype).performClick();
        assertEquals(ManualIconPickerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a new row view from the adapter without a recycled view; clicking it runs the
     * listeners the adapter set on it.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Types the search text and waits for the card filter, which works on its own thread and publishes on the main looper. */
    private static void search(SearchView.OnQueryTextListener picker, ListView cards, String text, int shown) throws InterruptedException {
        // The picker activity is itself the query listener, so the search box is skipped and the
        // text goes to the listener directly.
        picker.onQueryTextChange(text);
        // Polls up to 500 times at 10 ms, about five seconds, sleeping so the filter thread can
        // finish and idling the main looper so its result reaches the adapter. The loop stops as
        // soon as the count matches.
        for (int i = 0; i < 500 && cards.getAdapter().getCount() != shown; i++) {
            Thread.sleep(10);
            TestSupport.idle();
        }
        // On a timeout this fails as a count mismatch.
        assertEquals(shown, cards.getAdapter().getCount());
    }

    @Test
    public void defaultIconVariantsArePickedAndSavedUpToFiveGroupsWhenFree() throws InterruptedException {
        choosePacks(0, 1);
        chooseDefault(0);
        DefaultIconPickerActivity picker = Robolectric.buildActivity(DefaultIconPickerActivity.class).setup().get();
        ListView cards = picker.findViewById(R.id.list);
        // Six groups are listed unfiltered; "clo" narrows them to one, and an empty query restores
        // all six.
        assertEquals(6, cards.getAdapter().getCount());
        search(picker, cards, "clo", 1);
        search(picker, cards, "", 6);
        // Variant row 1 is picked in each of the six groups. After the fifth pick (group 4) a save
        // is allowed and shows save_defaulticons_msg; the sixth goes past five, so the last save
        // shows the buy dialog instead.
        for (int group = 0; group < 6; group++) {
            row(cards, group).performClick();
            TestSupport.clickItem(TestSupport.latestDialog(), 1);
            if (group == 4) {
                shadowOf(picker).clickMenuItem(R.id.action_save);
                assertEquals(picker.getString(R.string.save_defaulticons_msg), ShadowToast.getTextOfLatestToast());
            }
        }
        shadowOf(picker).clickMenuItem(R.id.action_save);
        assertProDialog();
        // The stored map, from group name to variant row, keeps only the five groups saved before
        // the limit; clock got variant 1.
        java.util.HashMap<String, Integer> stored = SerializableInterface.deserialize(saved().getSelectedDefaultIcons());
        assertEquals(5, stored.size());
        assertEquals(Integer.valueOf(1), stored.get("clock"));
    }

    @Test
    public void iconsPerAppArePickedFromTheCandidatesAndCardsAreSearched() throws InterruptedException {
        choosePacks(0, 1);
        chooseDefault(0);
        ManualIconPickerActivity picker = Robolectric.buildActivity(ManualIconPickerActivity.class).setup().get();
        ListView cards = picker.findViewById(R.id.list);
        // Seven cards are shown unfiltered, and "clo" leaves only one of them.
        assertEquals(7, cards.getAdapter().getCount());

        search(picker, cards, "clo", 1);
        // Tapping the single remaining card lists three candidate icons, and choosing candidate 2
        // closes the dialog.
        row(cards, 0).performClick();
        MaterialDialog candidates = (MaterialDialog) TestSupport.latestDialog();
        ListView rows = TestSupport.find(candidates.getWindow().getDecorView(), ListView.class);
        assertEquals(3, rows.getAdapter().getCount());
        TestSupport.clickItem(candidates, 2);
        assertTrue(!candidates.isShowing());

        // When the same card is reopened, the chosen candidate's row has the selected_row colour
        // as its background.
        row(cards, 0).performClick();
        ListView again = TestSupport.find(TestSupport.latestDialog().getWindow().getDecorView(), ListView.class);
        int selected = picker.getResources().getColor(R.color.selected_row);
        assertEquals(selected, ((ColorDrawable) row(again, 2).getBackground()).getColor());
        search(picker, cards, "", 7);
    }

    @Test
    public void applyButtonSendsTheSupportedLauncherThePackZipAndOffersTheMailOtherwise() throws Exception {
        choosePacks(1, 2);
        chooseDefault(1);
        // Builds the pack with the helpers shared with BuildPackTest; the apply intent below has
        // to name the zip at ICondy/Mine.zip in external storage.
        BuildPackTest.save(BuildPackTest.open(CustomizeActivity.class, ManualIconPickerActivity.class));
        File zip = new File(Environment.getExternalStorageDirectory(), "ICondy/Mine.zip");
        BlendActivity main = Robolectric.buildActivity(BlendActivity.class).setup().get();
        ListView cards = main.findViewById(R.id.list);
        View card = row(cards, 0);
        card.findViewById(R.id.carddemo_mayknow_main_inner_button).performClick();
        // The launcher dialog rows follow the key order of getLauncherList, so the supported
        // launcher's row is looked up by package name, not fixed.
        int supported = new ArrayList<>(CommonUI.getLauncherList(main).keySet()).indexOf("com.powerpoint45.launcher");
        TestSupport.clickItem(TestSupport.latestDialog(), supported);
        Intent apply = shadowOf(main).getNextStartedActivity();
        assertEquals("com.powerpoint45.action.APPLY_THEME", apply.getAction());
        // The supported launcher gets the APPLY_THEME action with the zip's absolute path under
        // "icontheme".
        assertEquals(zip.getAbsolutePath(), apply.getStringExtra("icontheme"));

        card.findViewById(R.id.carddemo_mayknow_main_inner_button).performClick();
        // 1 - supported picks the other row, which holds only while the list has exactly two
        // launchers; that choice opens a dialog whose OK button reads send.
        TestSupport.clickItem(TestSupport.latestDialog(), 1 - supported);
        MaterialDialog mail = (MaterialDialog) TestSupport.latestDialog();
        assertEquals(main.getString(R.string.send), mail.getActionButton(DialogAction.POSITIVE).getText().toString());
    }

    @Test
    public void advancedPackStoresItsDefaultPackOrOffersTheStoreWithoutPacks() {
        // The advanced screen picks a single default pack: its row 1 stores index "1", with Beta
        // as both the selected pack list and the package list.
        CustomizeActivityAdvanced advanced = Robolectric.buildActivity(CustomizeActivityAdvanced.class).setup().get();
        advanced.findViewById(R.id.select_defaulticonpack).performClick();
        TestSupport.clickItem(TestSupport.latestDialog(), 1);
        assertEquals("1", saved().getSelectedDefaultIconPack());
        assertEquals("Beta Icons", saved().getSelectedIconPacks());
        assertEquals(StandInDevice.PACK_BETA, saved().getSelectedIconPackPackageName());

        // Alpha and Gamma are removed from the shadow package manager, both their ThemeActivity
        // entries and their packages.
        ShadowPackageManager pm = shadowOf(advanced.getPackageManager());
        for (String pack : new String[]{StandInDevice.PACK_ALPHA, StandInDevice.PACK_GAMMA}) {
            pm.removeActivity(new ComponentName(pack, pack + ".ThemeActivity"));
            pm.removePackage(pack);
        }
        advanced.findViewById(R.id.select_defaulticonpack).performClick();
        MaterialDialog store = (MaterialDialog) TestSupport.latestDialog();
        // With those packs gone, the button opens a dialog whose OK starts a market search for
        // icon packs.
        store.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://search?q=icon pack&c=apps", shadowOf(advanced).getNextStartedActivity().getDataString());
    }
}
