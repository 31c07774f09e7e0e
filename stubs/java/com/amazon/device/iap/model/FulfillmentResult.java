package com.amazon.device.iap.model;

/** Part of the stand-in for Amazon's in-app purchasing (see PurchasingService). */
public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
