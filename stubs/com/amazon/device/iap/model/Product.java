package com.amazon.device.iap.model;

/**
 * Stand-in for Amazon's product data: one product of the stand-in catalog.
 */
public final class Product {
    private final String sku;
    private final String title;
    private final String price;

    public Product(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
