/*
 * Registers itself as the purchasing listener at construction and asks right away for product data
 * and purchase updates. Each answer arrives in an on...Response callback, which refreshes the
 * products or receipts map and then tells the BillingListener. Both maps are keyed by sku, so only
 * one receipt per sku is kept and a later one replaces it. currentProductId ties a purchase
 * response that has no receipt back to the requested sku.
 */
package com.eldatec.libs.billing.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.eldatec.libs.billing.BillingAnalytics;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingListener.PurchaseResult;
import com.eldatec.libs.billing.IBilling;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.internal.ConsumeOperation;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Billing through Amazon's in-app purchasing service. A receipt's id is both the purchase's order
 * id and its token; consuming a product fulfills its receipt. Amazon answers on the main thread.
 */
public class AmazonBilling implements IBilling, PurchasingListener {

    private final List<String> productIds;
    private final BillingAnalytics billingAnalytics;
    private final BillingListener billingListener;
    private final Map<String, ProductInfo> products = new LinkedHashMap<>();
    /**
     * Holds receipts by sku, as last reported by a purchase or a purchase update; consumeProduct
     * removes the entry.
     */
    private final Map<String, Receipt> receipts = new LinkedHashMap<>();
    /**
     * The sku of the latest purchase request. A second request made before the first one answers
     * overwrites it.
     */
    private String currentProductId;

    public AmazonBilling(Context context, List<String> productIds, BillingAnalytics analytics, BillingListener listener) {
        this.productIds = productIds;
        this.billingAnalytics = analytics;
        this.billingListener = listener;
        // The application context is passed so that the registration does not hold on to the
        // caller's context.
        PurchasingService.registerListener(context.getApplicationContext(), this);
        // Billing is reported as started before the service answers anything, because availability
        // is never queried.
        listener.onBillingStarted(true);
        PurchasingService.getProductData(new HashSet<>(productIds));
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        // This is always true: availability is not checked with the service.
        return true;
    }

    @Override
    public void requestPurchase(String productId, Activity activity) {
        requestPurchase(productId, activity, null, null);
    }

    @Override
    public void requestPurchase(String productId, Activity activity, String developerPayload, Map<String, String> params) {
        // A sku missing from the fetched catalog fails at once with FAILED, so a purchase
        // requested before onProductDataResponse has filled products fails.
        if (productId == null || getProduct(productId) == null) {
            billingAnalytics.onPurchaseFailed_ProductNotFound(productId, developerPayload);
            billingListener.onPurchaseFinished(new PurchaseInfo(productId, null, null), PurchaseResult.FAILED);
            return;
        }
        // This is set before the purchase starts so that onPurchaseResponse can name the sku even
        // when the response carries no receipt.
        currentProductId = productId;
        billingAnalytics.onPurchaseInitiated(productId, developerPayload, params);
        PurchasingService.purchase(productId);
    }

    @Override
    public void requestSubscription(String productId, Activity activity) {
        requestPurchase(productId, activity);
    }

    @Override
    public void requestSubscription(String productId, Activity activity, String developerPayload,
                                    Map<String, String> params, String[] oldSkus) {
        requestPurchase(productId, activity, developerPayload, params);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        Receipt receipt = response.getReceipt();
        // A response without a receipt falls back to the last requested sku.
        String productId = receipt == null ? currentProductId : receipt.getSku();
        Logger.log(this, "onPurchaseResponse; productId=%s, status=%s", productId, response.getRequestStatus());
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                // Storing the receipt here is what lets consumeProduct fulfill it later.
                receipts.put(productId, receipt);
                PurchaseInfo info = new PurchaseInfo(productId, receipt.getReceiptId(), receipt.getReceiptId());
                billingAnalytics.onPurchaseSucceeded(productId, receipt.getReceiptId(), System.currentTimeMillis(), "purchased");
                billingListener.onPurchaseFinished(info, PurchaseResult.SUCCESS);
                billingAnalytics.onPurchaseFlowCompleted(productId, receipt.getReceiptId(), null);
                break;
            case INVALID_SKU:
                // These two results reach the listener without any analytics failure event.
                billingListener.onPurchaseFinished(new PurchaseInfo(productId, null, null), PurchaseResult.SKU_INVALID);
                break;
            case ALREADY_PURCHASED:
                billingListener.onPurchaseFinished(new PurchaseInfo(productId, null, null), PurchaseResult.PRODUCT_ALREADY_OWNED);
                break;
            default:
                // Any other status is logged with code 0 and the status's enum name, and the game
                // sees FAILED.
                billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, response.getRequestStatus().name());
                billingListener.onPurchaseFinished(new PurchaseInfo(productId, null, null), PurchaseResult.FAILED);
                break;
        }
    }

    @Override
    public void consumeProduct(ConsumeOperation operation) {
        String productId = operation.getProductId();
        billingAnalytics.onConsumeRequested(productId);
        // The receipt is removed before fulfillment is sent, so consuming the same sku again fails
        // with Unknown or invalid purchase until a new purchase or purchase update stores a
        // receipt.
        Receipt receipt = receipts.remove(productId);
        if (receipt == null) {
            billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
            billingListener.onConsumeFinished(productId, false);
            return;
        }
        // Success is reported right after fulfillment is sent; no answer from the service is
        // awaited.
        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        billingAnalytics.onConsumeSucceeded(productId);
        billingListener.onConsumeFinished(productId, true);
    }

    @Override
    public void updateProductsList() {
        PurchasingService.getProductData(new HashSet<>(productIds));
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        boolean success = response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL;
        if (success) {
            // The map is cleared only on success, so the catalog is replaced whole: skus missing
            // from the new answer disappear. On failure the old catalog stays and the listener
            // hears false.
            products.clear();
            for (Product product : response.getProductData().values()) {
                // priceMicros and currency are left empty; only the price string and title are
                // taken.
                products.put(product.getSku(), new ProductInfo(product.getSku(), product.getPrice(), "", product.getTitle(), ""));
            }
        }
        billingListener.onProductsUpdateFinished(success);
    }

    @Override
    public void updatePurchasesList() {
        billingAnalytics.onRestorePurchasesRequested();
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        boolean success = response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL;
        if (success) {
            // On success the receipts are replaced whole, so a receipt absent from this answer,
            // including one just bought, is dropped. If two receipts share a sku, the later one in
            // the answer wins.
            receipts.clear();
            for (Receipt receipt : response.getReceipts()) {
                receipts.put(receipt.getSku(), receipt);
            }
            billingAnalytics.onRestorePurchasesSucceeded();
        } else {
            // A failed restore is logged with code 0 and the status name.
            billingAnalytics.onRestorePurchasesFailed(0, response.getRequestStatus().name());
        }
        billingListener.onPurchasesUpdateFinished(success);
    }

    @Override
    public List<ProductInfo> getProductsList() {
        // A copy is returned, so callers cannot change the map.
        return new ArrayList<>(products.values());
    }

    @Override
    public ProductInfo getProduct(String id) {
        return products.get(id);
    }

    @Override
    public List<PurchaseInfo> getPurchases() {
        List<PurchaseInfo> purchases = new ArrayList<>();
        for (Receipt receipt : receipts.values()) {
            // The receipt id fills both the order id and the token.
            purchases.add(new PurchaseInfo(receipt.getSku(), receipt.getReceiptId(), receipt.getReceiptId()));
        }
        return purchases;
    }

    @Override
    public PurchaseInfo getPurchase(String id) {
        Receipt receipt = receipts.get(id);
        return receipt == null ? null : new PurchaseInfo(id, receipt.getReceiptId(), receipt.getReceiptId());
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Amazon's purchase flow does not return through activity results.
    }

    @Override
    public void resetSubscriptionExpirations() {
        // Amazon keeps no subscription expirations here.
    }

    @Override
    public void onDestroy() {
    }
}
