/*
 * Keeps the catalog and owned purchases in static maps shared by every BillingClient in the
 * process until reset is called, and builds each Purchase's JSON on request.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Play Store's side of billing, which the BillingClient stand-in asks: the
 * product catalog, which the example or a test fills as a store's console would, and the
 * purchases, each of which only a test's own call makes. Nobody pays here.
 */
public final class StandInPlayStore {

    private static final Map<String, SkuDetails> CATALOG = new ConcurrentHashMap<>();
    /** Owned products by purchase token. */
    private static final Map<String, Owned> OWNED = new ConcurrentHashMap<>();

    private StandInPlayStore() {
    }

    public static void addProduct(String type, String sku, String title, String price, long priceMicros, String currency) {
        CATALOG.put(sku, new SkuDetails(type, sku, title, price, priceMicros, currency));
    }

    /**
     * A test's purchase of a catalog product; returns its token.
     */
    public static String makePurchase(String sku) {
        // An owned product is not refused: a second call adds another purchase of the same SKU,
        // which Play Billing refuses until the first is consumed.
        SkuDetails product = CATALOG.get(sku);
        if (product == null) {
            throw new IllegalArgumentException("Not in the catalog: " + sku);
        }
        String token = "token-" + UUID.randomUUID();
        OWNED.put(token, new Owned(product, "GPA.stand-in-" + OWNED.size(), token, System.currentTimeMillis()));
        return token;
    }

    public static void reset() {
        CATALOG.clear();
        OWNED.clear();
    }

    static List<SkuDetails> catalog() {
        return new ArrayList<>(CATALOG.values());
    }

    static SkuDetails product(String sku) {
        return sku == null ? null : CATALOG.get(sku);
    }

    static Purchase purchaseOf(String sku, String packageName) {
        for (Owned owned : OWNED.values()) {
            if (owned.product.getSku().equals(sku)) {
                return owned.toPurchase(packageName);
            }
        }
        return null;
    }

    static List<Purchase> purchases(String type, String packageName) {
        List<Purchase> result = new ArrayList<>();
        for (Owned owned : OWNED.values()) {
            if (owned.product.getType().equals(type)) {
                result.add(owned.toPurchase(packageName));
            }
        }
        return result;
    }

    static boolean consume(String token) {
        return token != null && OWNED.remove(token) != null;
    }

    private static final class Owned {
        final SkuDetails product;
        final String orderId;
        final String token;
        final long purchaseTime;

        Owned(SkuDetails product, String orderId, String token, long purchaseTime) {
            this.product = product;
            this.orderId = orderId;
            this.token = token;
            this.purchaseTime = purchaseTime;
        }

        Purchase toPurchase(String packageName) {
            try {
                JSONObject json = new JSONObject();
                json.put("orderId", orderId);
                json.put("packageName", packageName);
                json.put("productId", product.getSku());
                json.put("purchaseTime", purchaseTime);
                // The purchase state and empty payload are the same for every purchase, so states
                // other than this one never come back from here.
                json.put("purchaseState", 0);
                json.put("developerPayload", "");
                json.put("purchaseToken", token);
                if (BillingClient.SkuType.SUBS.equals(product.getType())) {
                    json.put("kind", "androidpublisher#subscriptionPurchase");
                    json.put("autoRenewing", true);
                }
                // No Play Store signs here: the signature is a plain marker.
                return new Purchase(json.toString(), "unsigned-stand-in");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
