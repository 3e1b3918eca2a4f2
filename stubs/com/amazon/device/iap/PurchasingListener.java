package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;

/**
 * Stand-in for Amazon's purchasing listener: the responses the Amazon store class handles.
 */
public interface PurchasingListener {
    /**
     * Amazon's also has onUserDataResponse.
     */
    void onProductDataResponse(ProductDataResponse response);

    void onPurchaseResponse(PurchaseResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
