/*
 * The common contract each store implements. BillingManager calls the request and update methods,
 * and outcomes such as purchases, consumes and list refreshes come back through the store's
 * BillingListener rather than as return values.
 */
package com.eldatec.libs.billing;

import android.app.Activity;
import android.content.Intent;

import com.eldatec.libs.billing.internal.ConsumeOperation;

import java.util.List;
import java.util.Map;

/**
 * One store's billing. Results come back through the store's BillingListener.
 */
public interface IBilling {

    boolean checkIfBillingIsAvailable();

    /**
     * The short forms pass a null payload and params; AmazonBilling and CafeBazaarBilling forward
     * them to the long forms.
     */
    void requestPurchase(String productId, Activity activity);

    void requestPurchase(String productId, Activity activity, String developerPayload, Map<String, String> params);

    void consumeProduct(ConsumeOperation operation);

    void handleActivityResult(int requestCode, int resultCode, Intent data);

    void requestSubscription(String productId, Activity activity);

    void requestSubscription(String productId, Activity activity, String developerPayload,
                             Map<String, String> params, String[] oldSkus);

    void resetSubscriptionExpirations();

    void updateProductsList();

    void updatePurchasesList();

    List<ProductInfo> getProductsList();

    ProductInfo getProduct(String id);

    List<PurchaseInfo> getPurchases();

    PurchaseInfo getPurchase(String id);

    /**
     * This releases store resources; CafeBazaarBilling unbinds its service here.
     */
    void onDestroy();
}
