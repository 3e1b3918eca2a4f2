package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's listener of the same name.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);
    void onBillingServiceDisconnected();
}
