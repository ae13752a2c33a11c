// Stand-in for Play Billing's SkuDetails: plain-text details of a sku that is not for sale here.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;

    SkuDetails(String sku) { this.sku = sku; }

    public String getSku() { return sku; }

    public String getTitle() { return sku; }

    public String getDescription() { return "No store is available in this build."; }

    public String getPrice() { return "not for sale here"; }
}
