/*
 * Fans each BillingListener callback out to a fixed array of listeners, calling them one after
 * another on the caller's thread in the order given to the constructor. A listener that throws
 * stops the loop, so the listeners after it miss that callback. With no listeners, every callback
 * does nothing.
 */
package com.eldatec.libs.billing.utils;

import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.PurchaseInfo;

/**
 * Forwards every billing callback to each of its listeners, in order.
 */
public class BroadcastBillingListener implements BillingListener {

    /**
     * Holds the constructor's array itself, not a copy. A caller who passes an existing array and
     * later changes its entries changes who receives later callbacks.
     */
    private final BillingListener[] listeners;

    public BroadcastBillingListener(BillingListener... listeners) {
        // An explicit null array makes every callback throw NullPointerException, as does any null
        // entry when its turn comes.
        this.listeners = listeners;
    }

    @Override
    public void onBillingStarted(boolean result) {
        for (BillingListener listener : listeners) {
            listener.onBillingStarted(result);
        }
    }

    @Override
    public void onProductsUpdateFinished(boolean result) {
        for (BillingListener listener : listeners) {
            listener.onProductsUpdateFinished(result);
        }
    }

    @Override
    public void onPurchasesUpdateFinished(boolean result) {
        for (BillingListener listener : listeners) {
            listener.onPurchasesUpdateFinished(result);
        }
    }

    @Override
    public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
        // Each listener gets the same PurchaseInfo object, so a change one listener makes to it is
        // seen by the listeners after it.
        for (BillingListener listener : listeners) {
            listener.onPurchaseFinished(purchaseInfo, result);
        }
    }

    @Override
    public void onConsumeFinished(String sku, boolean result) {
        for (BillingListener listener : listeners) {
            listener.onConsumeFinished(sku, result);
        }
    }

    @Override
    public void onCancelProduct(String sku) {
        for (BillingListener listener : listeners) {
            listener.onCancelProduct(sku);
        }
    }

    @Override
    public void onRefundProduct(String sku) {
        for (BillingListener listener : listeners) {
            listener.onRefundProduct(sku);
        }
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
        for (BillingListener listener : listeners) {
            listener.onSubscriptionExpirationUpdated(purchaseInfo);
        }
    }

    @Override
    public void onException(Exception exception) {
        for (BillingListener listener : listeners) {
            listener.onException(exception);
        }
    }
}
