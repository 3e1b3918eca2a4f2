package com.amazon.device.iap;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Amazon Appstore's side of billing: the catalog, which the example or a test
 * fills, and the purchases, each of which only a test's own call makes. Nobody pays here.
 */
public final class StandInAmazonAppstore {

    private static final Map<String, Product> CATALOG = new ConcurrentHashMap<>();
    private static final Map<String, Receipt> RECEIPTS = new ConcurrentHashMap<>();

    private StandInAmazonAppstore() {
    }

    public static void addProduct(String sku, String title, String price) {
        CATALOG.put(sku, new Product(sku, title, price));
    }

    /**
     * A test's purchase of a catalog product; returns its receipt id.
     */
    public static String makePurchase(String sku) {
        if (!CATALOG.containsKey(sku)) {
            throw new IllegalArgumentException("Not in the catalog: " + sku);
        }
        String receiptId = "receipt-" + UUID.randomUUID();
        RECEIPTS.put(receiptId, new Receipt(sku, receiptId));
        return receiptId;
    }

    public static void reset() {
        CATALOG.clear();
        RECEIPTS.clear();
    }

    static Product product(String sku) {
        return sku == null ? null : CATALOG.get(sku);
    }

    static Receipt receiptFor(String sku) {
        for (Receipt receipt : RECEIPTS.values()) {
            if (receipt.getSku().equals(sku)) {
                return receipt;
            }
        }
        return null;
    }

    static List<Receipt> receipts() {
        return new ArrayList<>(RECEIPTS.values());
    }

    static void fulfill(String receiptId) {
        RECEIPTS.remove(receiptId);
    }
}
