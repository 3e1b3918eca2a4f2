/*
 * Turns each step of a purchase, consume or restore into a named analytics event, building its map
 * from the caller's parameters, the sku, the currency and step-specific fields. Failures share one
 * event name and differ by their reason field.
 */
package com.eldatec.libs.billing;

import com.eldatec.libs.analytics.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the billing flow's analytics events through the analytics manager, each carrying the
 * store's currency once it is known. Without a manager, nothing is sent.
 */
public class BillingAnalytics {

    private final AnalyticsManager analyticsManager;
    /**
     * Volatile, as it may be set on one thread and read on another; until setCurrency, events
     * carry no currency.
     */
    private volatile String currency;

    public BillingAnalytics(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    public boolean isCurrencySet() {
        return currency != null;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void onPurchaseInitiated(String sku, String gameLocation, Map<String, String> params) {
        Map<String, String> event = event(sku, params);
        // Put after the copy, so it replaces any gameLocation the caller's parameters held.
        event.put("gameLocation", gameLocation);
        send("IAP_01_PurchaseInitiated", event);
    }

    public void onPurchaseSucceeded(String sku, String orderId, long purchaseTime, String state) {
        Map<String, String> event = event(sku, null);
        event.put("orderId", orderId);
        // Milliseconds written as decimal text, as every value here must be a string.
        event.put("purchaseTime", String.valueOf(purchaseTime));
        event.put("state", state);
        send("IAP_02_PurchaseSucceeded", event);
    }

    public void onPurchaseFlowCompleted(String sku, String orderId, Map<String, String> params) {
        Map<String, String> event = event(sku, params);
        event.put("orderId", orderId);
        send("IAP_03_PurchaseFlowCompleted", event);
    }

    public void onPurchaseFailed_ProductNotFound(String sku, String gameLocation) {
        Map<String, String> event = event(sku, null);
        event.put("gameLocation", gameLocation);
        event.put("reason", "ProductNotFound");
        send("IAP_04_PurchaseFailed", event);
    }

    public void onPurchaseFailed_UserCanceled(String sku) {
        Map<String, String> event = event(sku, null);
        event.put("reason", "UserCanceled");
        send("IAP_04_PurchaseFailed", event);
    }

    public void onPurchaseFailed_GeneralIssue(String sku, int code, String message) {
        Map<String, String> event = event(sku, null);
        event.put("reason", "GeneralIssue");
        event.put("code", String.valueOf(code));
        event.put("message", message);
        send("IAP_04_PurchaseFailed", event);
    }

    public void onReceiptValidationSucceeded(String sku, String orderId) {
        Map<String, String> event = event(sku, null);
        event.put("orderId", orderId);
        send("IAP_05_ReceiptValidationSucceeded", event);
    }

    public void onReceiptValidationDenied(String sku, String orderId) {
        Map<String, String> event = event(sku, null);
        event.put("orderId", orderId);
        send("IAP_06_ReceiptValidationDenied", event);
    }

    public void onReceiptValidationFailed(String message) {
        // No sku is known here, so the event has none.
        Map<String, String> event = event(null, null);
        event.put("message", message);
        send("IAP_07_ReceiptValidationFailed", event);
    }

    public void onConsumeRequested(String sku) {
        send("IAP_08_ConsumeRequested", event(sku, null));
    }

    public void onConsumeSucceeded(String sku) {
        send("IAP_09_ConsumeSucceeded", event(sku, null));
    }

    public void onConsumeFailed(String sku, String message) {
        Map<String, String> event = event(sku, null);
        event.put("message", message);
        send("IAP_10_ConsumeFailed", event);
    }

    public void onRestorePurchasesRequested() {
        send("IAP_11_RestorePurchasesRequested", event(null, null));
    }

    public void onRestorePurchasesSucceeded() {
        send("IAP_12_RestorePurchasesSucceeded", event(null, null));
    }

    public void onRestorePurchasesFailed(int code, String message) {
        Map<String, String> event = event(null, null);
        event.put("code", String.valueOf(code));
        event.put("message", message);
        send("IAP_13_RestorePurchasesFailed", event);
    }

    /**
     * Copies the parameters, then adds sku and currency when not null; both replace same-named
     * caller keys, e.g. a caller "currency" of "EUR" becomes the store's currency once set.
     */
    private Map<String, String> event(String sku, Map<String, String> params) {
        Map<String, String> event = params == null ? new HashMap<String, String>() : new HashMap<>(params);
        if (sku != null) {
            event.put("sku", sku);
        }
        if (currency != null) {
            event.put("currency", currency);
        }
        return event;
    }

    private void send(String name, Map<String, String> event) {
        // A null manager drops every event silently.
        if (analyticsManager != null) {
            analyticsManager.sendEvent(name, event);
        }
    }
}
