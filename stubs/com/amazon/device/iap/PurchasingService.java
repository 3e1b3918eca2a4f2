/*
 * Each call returns nothing, where Amazon's returns a RequestId, and registerListener ignores its
 * context.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Amazon's in-app purchasing service, a billing service that can't be had here:
 * only the calls the Amazon store class makes. It answers from StandInAmazonAppstore, as an
 * unpaid user's Appstore would: a purchase fails unless a test's own call made it. Responses come
 * on the main thread, to the registered listener.
 */
public final class PurchasingService {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getProductData(Set<String> skus) {
        final Map<String, Product> products = new HashMap<>();
        // SKUs missing from the catalog are dropped silently, where Amazon's response lists them
        // as unavailable SKUs.
        for (String sku : skus) {
            Product product = StandInAmazonAppstore.product(sku);
            if (product != null) {
                products.put(sku, product);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products));
            }
        });
    }

    public static void purchase(String sku) {
        final PurchaseResponse response;
        Receipt receipt = StandInAmazonAppstore.receiptFor(sku);
        if (StandInAmazonAppstore.product(sku) == null) {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, null);
        } else if (receipt == null) {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null);
        } else {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(response);
            }
        });
    }

    /**
     * The reset flag is ignored: each call returns every receipt not yet fulfilled, not only those
     * since the last call.
     */
    public static void getPurchaseUpdates(boolean reset) {
        final List<Receipt> receipts = new ArrayList<>(StandInAmazonAppstore.receipts());
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts));
            }
        });
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            StandInAmazonAppstore.fulfill(receiptId);
        }
    }

    private static void post(Runnable response) {
        MAIN.post(response);
    }
}
