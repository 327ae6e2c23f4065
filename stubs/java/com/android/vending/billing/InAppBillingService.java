/*
 * Stand-in for the store's in-app billing service, which is not rebuilt here. Every purchase is
 * answered unpaid (billing unavailable); only code in the test tree may switch it to paid.
 */
package com.android.vending.billing;

public class InAppBillingService {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    // Package-private: set only by the tests, from the same package in the test tree.
    static boolean paid = false;

    public static int purchase(String packageName, String sku) {
        return paid ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }
}
