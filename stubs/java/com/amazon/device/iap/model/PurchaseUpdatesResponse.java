package com.amazon.device.iap.model;

import java.util.List;

/** Part of the stand-in for Amazon's in-app purchasing (see PurchasingService): receipts not fulfilled yet. */
public class PurchaseUpdatesResponse {
    private final RequestStatus mStatus;
    private final List<Receipt> mReceipts;

    public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts) {
        mStatus = status;
        mReceipts = receipts;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public List<Receipt> getReceipts() {
        return mReceipts;
    }
}
