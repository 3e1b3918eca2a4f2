/*
 * Unlike Play Billing's Purchase, this one has no getters for the purchase token, package name or
 * auto-renewal; those fields are only in the original JSON.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Stand-in for Play Billing's purchase: its original JSON and signature, with the fields read from
 * that JSON. Two purchases with the same JSON are equal.
 */
public class Purchase {

    private final String originalJson;
    private final String signature;
    private final JSONObject parsedJson;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.parsedJson = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getOrderId() {
        return parsedJson.optString("orderId");
    }

    public long getPurchaseTime() {
        return parsedJson.optLong("purchaseTime");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Purchase && originalJson.equals(((Purchase) o).originalJson);
    }

    @Override
    public int hashCode() {
        return originalJson.hashCode();
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
