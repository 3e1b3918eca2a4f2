/*
 * Only SKU and id; Amazon's receipt also has product type, dates and cancellation.
 */
package com.amazon.device.iap.model;

/**
 * Stand-in for Amazon's purchase receipt.
 */
public final class Receipt {
    private final String sku;
    private final String receiptId;

    public Receipt(String sku, String receiptId) {
        this.sku = sku;
        this.receiptId = receiptId;
    }

    public String getSku() {
        return sku;
    }

    public String getReceiptId() {
        return receiptId;
    }
}
