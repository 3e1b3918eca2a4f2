/*
 * Lacks Amazon's request id, user data and hasMore paging flag.
 */
package com.amazon.device.iap.model;

import java.util.List;

/**
 * Stand-in for Amazon's response of the same name.
 */
public final class PurchaseUpdatesResponse {

    public enum RequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts) {
        this.requestStatus = requestStatus;
        this.receipts = receipts;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }
}
