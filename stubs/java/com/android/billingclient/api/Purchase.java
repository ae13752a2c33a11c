// Stand-in for Play Billing's Purchase: a single-sku purchase; only BillingClient.recordPurchaseForTest creates one.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {}
    }

    public static final class PurchasesResult {
        private final BillingResult result;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult result, List<Purchase> purchases) {
            this.result = result;
            this.purchases = purchases;
        }

        public int getResponseCode() { return result.getResponseCode(); }

        public List<Purchase> getPurchasesList() { return purchases; }
    }

    private final String sku;
    private final String purchaseToken;
    volatile boolean acknowledged;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() { return sku; }

    /**
     * Always PURCHASED in this stub; the Play Billing Purchase reports the purchase's actual
     * state, which can also be pending.
     */
    public int getPurchaseState() { return PurchaseState.PURCHASED; }

    public boolean isAcknowledged() { return acknowledged; }

    public String getPurchaseToken() { return purchaseToken; }
}
