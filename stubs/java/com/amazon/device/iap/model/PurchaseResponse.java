package com.amazon.device.iap.model;

/** Part of the stand-in for Amazon's in-app purchasing (see PurchasingService): one purchase's answer. */
public class PurchaseResponse {
    private final RequestStatus mStatus;
    private final String mUserId;
    private final Receipt mReceipt;

    public PurchaseResponse(RequestStatus status, String userId, Receipt receipt) {
        mStatus = status;
        mUserId = userId;
        mReceipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public String getUserId() {
        return mUserId;
    }

    public Receipt getReceipt() {
        return mReceipt;
    }
}
