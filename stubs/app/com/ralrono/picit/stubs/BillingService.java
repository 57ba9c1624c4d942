package com.ralrono.picit.stubs;

import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for the app store's billing service, which cannot be had here. It takes no payment:
 * a purchase answers unpaid, and a restore finds only what a test's own call has set.
 */
public final class BillingService {

    private static final Set<String> sOwned = new HashSet<>();

    private BillingService() {
    }

    /**
     * Asks to buy the product; the stand-in answers unpaid.
     */
    public static boolean purchase(String sku) {
        return false;
    }

    /**
     * Whether the store holds a purchase of the product for this user.
     */
    public static boolean isOwned(String sku) {
        return sOwned.contains(sku);
    }

    /**
     * For tests only: the store holds, or no longer holds, a purchase of the product.
     */
    public static void setOwnedForTest(String sku, boolean owned) {
        if (owned)
            sOwned.add(sku);
        else
            sOwned.remove(sku);
    }
}
