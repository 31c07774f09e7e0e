package com.amazon.device.iap.model;

/** Part of the stand-in for Amazon's in-app purchasing (see PurchasingService): the user asked for. */
public class UserDataResponse {
    private final RequestStatus mStatus;
    private final String mUserId;

    public UserDataResponse(RequestStatus status, String userId) {
        mStatus = status;
        mUserId = userId;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public String getUserId() {
        return mUserId;
    }
}
