/*
 * Covers the main screen: creating packs through the name dialog, refusing blank names, listing
 * saved packs as cards, deleting one after confirmation, and opening a database written at version
 * 1. setUp keeps the activity controller so a test can pause and resume the activity to reload its
 * list. newPack fills the dialog and presses OK, and the tests then check the rows through the
 * static BlendActivity.db.
 */
package ind.fem.black.rayyan.blendicons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<BlendActivity> controller;
    private BlendActivity activity;

    @Before
    public void setUp() {
        TestSupport.startDevice();
        // The controller is kept, not just the activity, so savedPacksShowAsCards... can pause and
        // resume the same activity.
        controller = Robolectric.buildActivity(BlendActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Fills in the name, clicks the advanced type only when asked, and presses OK; the dialog is
     * returned so a test can check it stayed open.
     */
    private MaterialDialog newPack(String name, boolean advanced) {
        activity.findViewById(R.id.new_iconpack).performClick();
        MaterialDialog dialog = (MaterialDialog) TestSupport.latestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.iconpackname)).setText(name);
        if (advanced) {
            dialog.getCustomView().findViewById(R.id.icontype_advanced).performClick();
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void newPackIsStoredWithItsTypeAndOpensItsCustomizeScreen() {
        newPack("Mine", false);
        List<BlendIconEntity> rows = BlendActivity.db.getAllBlendIcons();
        assertEquals(1, rows.size());
        // The new row's id becomes the static iconPackID that the customize screen reads.
        assertEquals(rows.get(0).getId(), BlendActivity.iconPackID);
        // The plain type is stored as 1 and the advanced type as 2.
        assertEquals(1, rows.get(0).getIconType());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomizeActivity.class.getName(), next.getComponent().getClassName());

        newPack("Advanced", true);
        assertEquals(2, BlendActivity.db.getBlendIcon(BlendActivity.iconPackID).getIconType());
        // For a type 2 pack, the customize screen starts CustomizeActivityAdvanced, finishes
        // itself and sets the static mode to 2.
        CustomizeActivity customize = Robolectric.buildActivity(CustomizeActivity.class).setup().get();
        assertEquals(CustomizeActivityAdvanced.class.getName(),
                shadowOf(customize).getNextStartedActivity().getComponent().getClassName());
        assertTrue(customize.isFinishing());
        assertEquals(2, BlendActivity.mode);
    }

    @Test
    public void emptyNameIsRefused() {
        // A name of only spaces counts as empty: a toast is shown, the dialog stays open and no
        // row is added.
        MaterialDialog dialog = newPack("  ", false);
        assertEquals(activity.getString(R.string.empty_name_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(BlendActivity.db.getAllBlendIcons().isEmpty());
    }

    @Test
    public void savedPacksShowAsCardsAndOneIsDeletedAfterConfirmation() {
        newPack("First", false);
        newPack("Second", false);
        // Pausing and resuming reloads the list so that both new packs appear as cards.
        controller.pause().resume();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is "Second", since the card that survives the deletion is "First".
        View row = list.getAdapter().getView(1, null, list);

        // A long click asks for confirmation; OK deletes the row, updates the list in place and
        // sets iconPackID to -1.
        row.performLongClick();
        MaterialDialog confirm = (MaterialDialog) TestSupport.latestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        List<BlendIconEntity> rows = BlendActivity.db.getAllBlendIcons();
        assertEquals(1, rows.size());
        assertEquals("First", rows.get(0).getNewIconPackName());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(-1, BlendActivity.iconPackID);
    }

    @Test
    public void packsOfAVersionOneDatabaseShowAfterTheUpgrade() {
        // The helper's connection is closed before the file is deleted and rewritten by hand.
        BlendActivity.db.close();
        activity.deleteDatabase("BlendDB");
        SQLiteDatabase old = activity.openOrCreateDatabase("BlendDB", 0, null);
        // Recreates the version-1 layout: a blendicon table with no filterName column, and an iap
        // table.
        old.execSQL("CREATE TABLE blendicon ( id INTEGER PRIMARY KEY AUTOINCREMENT, newIconPackName TEXT, selectedIconPacks TEXT,"
                + " selectedIconPackPackageName TEXT, selectedIconsForNewIconPack BLOB, selectedDefaultIconPack TEXT, selectedDefaultIcons BLOB )");
        old.execSQL("CREATE TABLE iap ( id INTEGER PRIMARY KEY AUTOINCREMENT, skus TEXT )");
        ContentValues name = new ContentValues();
        name.put("newIconPackName", "Old");
        old.insert("blendicon", null, name);
        // Setting version 1 makes the helper upgrade the schema the next time it opens the file.
        old.setVersion(1);
        old.close();
        // The device is started again on the replaced file before BlendActivity is built over it.
        TestSupport.startDevice();
        BlendActivity main = Robolectric.buildActivity(BlendActivity.class).setup().get();
        assertEquals(1, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());
        BlendIconEntity row = BlendActivity.db.getAllBlendIcons().get(0);
        assertEquals("Old", row.getNewIconPackName());
        // The old row survives the upgrade, and the filterName column added by the upgrade reads
        // null.
        assertNull(BlendActivity.db.getBlendIcon(row.getId()).getFilterName());
    }
}
