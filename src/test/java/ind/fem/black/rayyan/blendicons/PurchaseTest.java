/*
 * Presses the buy button of the pro dialog with PaidBilling set to succeed or fail, then checks
 * the toast shown and whether CommonUI reports the full version. A successful purchase also lifts
 * the two-pack limit on the customize screen. Because PaidBilling.set is static, tearDown resets
 * it to false after every test.
 */
package ind.fem.black.rayyan.blendicons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.PaidBilling;

import ind.riaz.iap.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private Activity activity;

    @Before
    public void setUp() {
        TestSupport.startDevice();
        activity = Robolectric.buildActivity(BlendActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The flag is static and outlives a test, so it is reset to keep later tests on the
        // failing path.
        PaidBilling.set(false);
    }

    private void buyFromProDialog() {
        // Pressing OK on the pro dialog starts the purchase.
        CommonUI.showProDialog(activity);
        ((MaterialDialog) TestSupport.latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void purchaseFailsWithTheStoresAnswerAndTheAppStaysLimited() {
        buyFromProDialog();
        // A failed purchase shows purchase_failed_msg filled with IabHelper's description of
        // response code 3, and the app stays limited.
        assertEquals(activity.getString(R.string.purchase_failed_msg, IabHelper.getResponseDesc(3)), ShadowToast.getTextOfLatestToast());
        assertFalse(CommonUI.showFullVersion(activity));
    }

    @Test
    public void paidPurchaseStoresTheSkuAndLiftsTheLimit() {
        PaidBilling.set(true);
        buyFromProDialog();
        assertEquals(activity.getString(R.string.purchase_done_msg), ShadowToast.getTextOfLatestToast());
        // After a paid purchase, showFullVersion turns true.
        assertTrue(CommonUI.showFullVersion(activity));

        // Three packs are a blend of the full version only.
        BlendIconEntity entity = new BlendIconEntity();
        entity.setNewIconPackName("Three");
        // A new row is made current through the static id before the customize screen is built
        // over it.
        BlendActivity.iconPackID = BlendActivity.db.addBlendIcon(entity);
        CustomizeActivity customize = Robolectric.buildActivity(CustomizeActivity.class).setup().get();
        customize.findViewById(R.id.select_iconpacks).performClick();
        // Flushes the fragment transaction so the chooser dialog exists before it is looked up.
        customize.getFragmentManager().executePendingTransactions();
        MaterialDialog chooser = (MaterialDialog) TestSupport.latestDialog();
        for (int row = 0; row < 3; row++) {
            TestSupport.clickItem(chooser, row);
        }
        chooser.getActionButton(DialogAction.POSITIVE).performClick();
        // Without the purchase, three packs would bring up the buy dialog; here all three names
        // are stored, comma-joined.
        assertEquals(3, BlendActivity.db.getBlendIcon(BlendActivity.iconPackID).getSelectedIconPacks().split(",").length);
    }
}
