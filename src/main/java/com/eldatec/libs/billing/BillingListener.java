/*
 * A store reports each billing step's result to this listener.
 */
package com.eldatec.libs.billing;

/**
 * Receives a store's billing results.
 */
public interface BillingListener {

    /**
     * How a purchase ended; only SUCCESS is a success.
     */
    enum PurchaseResult {
        SUCCESS,
        FAILED,
        USER_CANCELED,
        SKU_INVALID,
        PRODUCT_ALREADY_OWNED,
        RECEIPT_INVALID
    }

    void onBillingStarted(boolean result);

    void onProductsUpdateFinished(boolean result);

    void onPurchasesUpdateFinished(boolean result);

    void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result);

    void onConsumeFinished(String sku, boolean result);

    void onCancelProduct(String sku);

    void onRefundProduct(String sku);

    void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo);

    void onException(Exception exception);
}
