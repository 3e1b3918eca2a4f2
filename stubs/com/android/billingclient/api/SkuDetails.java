/*
 * Fields are passed in through a package-private constructor, where Play Billing's SkuDetails
 * parses them from a JSON string and offers getOriginalJson.
 */
package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's product details: one product of the stand-in catalog.
 */
public class SkuDetails {

    private final String type;
    private final String sku;
    private final String title;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    SkuDetails(String type, String sku, String title, String price, long priceAmountMicros, String priceCurrencyCode) {
        this.type = type;
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getType() {
        return type;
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

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
