/*
 * Immutable record of one purchase: SKU, order ID, token, and optionally subscription status and
 * expiry. Equality and hashing use only SKU, order ID and token.
 */
package com.eldatec.libs.billing;

public class PurchaseInfo {

    private String sku;
    private String orderId;
    private String token;
    private boolean isSubscription;
    private long subscriptionExpireTime;

    /**
     * This constructor leaves isSubscription false and subscriptionExpireTime 0.
     */
    public PurchaseInfo(String sku, String orderId, String token) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
    }

    public PurchaseInfo(String sku, String orderId, String token, boolean isSubscription, long expireTime) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.isSubscription = isSubscription;
        this.subscriptionExpireTime = expireTime;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public boolean isSubscription() {
        return isSubscription;
    }

    public long getSubscriptionExpireTime() {
        return subscriptionExpireTime;
    }

    /**
     * The subscription flag and expiry time are not compared, so two records that differ only in
     * expiry are equal. Null fields are equal to each other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PurchaseInfo that = (PurchaseInfo) o;

        if (sku != null ? !sku.equals(that.sku) : that.sku != null) return false;
        if (orderId != null ? !orderId.equals(that.orderId) : that.orderId != null) return false;
        return token != null ? token.equals(that.token) : that.token == null;

    }

    @Override
    public int hashCode() {
        // The three compared fields are combined with multiplier 31, and a null field counts as 0.
        // For example, all-null fields give 0.
        int result = sku != null ? sku.hashCode() : 0;
        result = 31 * result + (orderId != null ? orderId.hashCode() : 0);
        result = 31 * result + (token != null ? token.hashCode() : 0);
        return result;
    }
}
