/*
 * An immutable record of one sku's display data. price and name are the store's own strings, while
 * priceMicros and currency show only in toString; AmazonBilling and CafeBazaarBilling fill those
 * two with empty strings.
 */
package com.eldatec.libs.billing;

/**
 * A store product as the store describes it.
 */
public class ProductInfo {

    private final String sku;
    private final String price;
    private final String priceMicros;
    private final String name;
    private final String currency;

    public ProductInfo(String sku, String price, String priceMicros, String name, String currency) {
        this.sku = sku;
        this.price = price;
        this.priceMicros = priceMicros;
        this.name = name;
        this.currency = currency;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ProductInfo[" + sku + ", " + name + ", " + price + " (" + priceMicros + " " + currency + ")]";
    }
}
