package com.eldatec.libs.billing.internal;

/**
 * A request to consume the owned product with this id.
 */
public class ConsumeOperation {

    private final String productId;

    /**
     * The id is not checked here; consumeProduct rejects unknown ids.
     */
    public ConsumeOperation(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
