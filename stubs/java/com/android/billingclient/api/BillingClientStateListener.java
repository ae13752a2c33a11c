// Stand-in for Play Billing's BillingClientStateListener: connection callbacks of BillingClient.startConnection.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
