package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's purchase flow parameters.
 */
public class BillingFlowParams {

    private String sku;
    private String type;
    private String oldSku;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return sku;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            params.oldSku = oldSku;
            return this;
        }

        /**
         * Type and old SKU are stored but have no getter, so only the SKU reaches
         * launchBillingFlow, unlike Play Billing's params.
         */
        public BillingFlowParams build() {
            return params;
        }
    }
}
