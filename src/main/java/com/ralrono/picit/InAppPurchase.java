package com.ralrono.picit;

import com.ralrono.picit.stubs.BillingService;

/**
 * The pro upgrade. Buying and restoring ask the store's billing service and keep its answer in
 * Prefs.
 */
public class InAppPurchase {

    static final String PRO = "com.ralrono.picit.pro";

    public static boolean hasPurchased() {
        return Prefs.get().isFull;
    }

    public static void buy() {
        Prefs.get().setIsFull(BillingService.purchase(PRO));
    }

    public static void restore() {
        Prefs.get().setIsFull(BillingService.isOwned(PRO));
    }
}
