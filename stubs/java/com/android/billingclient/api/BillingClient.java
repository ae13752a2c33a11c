// Stand-in for Play Billing's BillingClient: no store exists here, so it answers unpaid; only a test's own call records a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All answers are synchronous, on the caller's thread. startConnection reports OK; queryPurchases lists only
 * purchases recorded by {@link #recordPurchaseForTest}; querySkuDetailsAsync describes every requested sku as not
 * for sale; launchBillingFlow returns OK but never completes a purchase; acknowledgePurchase answers OK.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {}
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {}
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() { return new BillingClient(listener); }
    }

    private final List<Purchase> purchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    /**
     * Only a test's own call may use this: records a PURCHASED, unacknowledged purchase of {@code sku} on this client
     * and tells its listener (OK, that purchase), synchronously on the calling thread.
     */
    public synchronized void recordPurchaseForTest(String sku) {
        Purchase purchase = new Purchase(sku, "test-purchase-" + (purchases.size() + 1));
        purchases.add(purchase);
        if (listener != null) listener.onPurchasesUpdated(ok(), new ArrayList<>(Collections.singletonList(purchase)));
    }

    public void startConnection(BillingClientStateListener listener) { listener.onBillingSetupFinished(ok()); }

    public synchronized Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(ok(), SkuType.INAPP.equals(skuType)
                ? new ArrayList<>(purchases) : new ArrayList<Purchase>());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) details.add(new SkuDetails(sku));
        listener.onSkuDetailsResponse(ok(), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return ok(); }

    public synchronized void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        for (Purchase p : purchases) {
            if (p.getPurchaseToken().equals(params.purchaseToken)) p.acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(ok());
    }

    private static BillingResult ok() { return new BillingResult(BillingResponseCode.OK, ""); }
}
