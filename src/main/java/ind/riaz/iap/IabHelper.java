/*
 * Maps billing response codes to readable text and runs a purchase with one synchronous call to
 * InAppBillingService. The response code from that call is wrapped in an IabResult and handed
 * straight to the caller's listener, together with the sku that was asked for.
 */
package ind.riaz.iap;

import android.content.Context;

import com.android.vending.billing.InAppBillingService;

/**
 * Talks to the store's billing service and reports each operation as an IabResult.
 */
public class IabHelper {
    /**
     * Each code's value is also the index of its text in RESPONSE_DESCRIPTIONS.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Indexed by response code, so the entry order must stay aligned with the constants above.
     */
    private static final String[] RESPONSE_DESCRIPTIONS = {
            "0:OK",
            "1:Canceled by the user",
            "2:Billing service not available",
            "3:Billing not available on this device",
            "4:Item not available",
            "5:Developer error",
            "6:Error",
            "7:Item already owned",
            "8:Item not owned"};

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, String sku);
    }

    private final Context mContext;

    public IabHelper(Context context) {
        // Keeps the application context rather than the given one, so the helper never holds on to
        // an activity; only its package name is read later.
        mContext = context.getApplicationContext();
    }

    public static String getResponseDesc(int code) {
        // Only codes 0 to 8 index the table; for example -1 or 9 falls through and gives
        // "9:Unknown response".
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
            return RESPONSE_DESCRIPTIONS[code];
        }
        return code + ":Unknown response";
    }

    /**
     * Asks the billing service to buy the sku and reports its answer.
     */
    public void launchPurchaseFlow(String sku, OnIabPurchaseFinishedListener listener) {
        // The listener is called on the caller's thread before this method returns, and the result
        // carries the code but no message.
        int response = InAppBillingService.purchase(mContext.getPackageName(), sku);
        listener.onIabPurchaseFinished(new IabResult(response, null), sku);
    }
}
