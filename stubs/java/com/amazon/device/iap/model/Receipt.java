package com.amazon.device.iap.model;

/** Part of the stand-in for Amazon's in-app purchasing (see PurchasingService): one purchase. */
public class Receipt {
    private final String mReceiptId;
    private final String mSku;

    public Receipt(String receiptId, String sku) {
        mReceiptId = receiptId;
        mSku = sku;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getSku() {
        return mSku;
    }
}
