package com.android.vending.billing;

/**
 * Test-only switch of the billing stand-in: the store answers the purchase as paid.
 */
public final class PaidBilling {
    private PaidBilling() {
    }

    public static void set(boolean paid) {
        InAppBillingService.paid = paid;
    }
}
