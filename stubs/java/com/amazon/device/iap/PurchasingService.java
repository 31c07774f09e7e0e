package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestStatus;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Amazon's in-app purchasing service (an outside billing service), with the calls
 * the Amazon payment manager makes. It answers unpaid: a purchase fails unless a test's own call
 * to approveNextPurchase let the next one through; an approved purchase gets a receipt that stays
 * in the purchase updates until the app reports it fulfilled. Answers reach the registered
 * listener on the main thread.
 */
public class PurchasingService {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final String sUserId = UUID.randomUUID().toString();
    private static final List<Receipt> sUnfulfilled = new ArrayList<Receipt>();
    private static PurchasingListener sListener;
    private static boolean sApproveNext;

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    /** Test hook: the player pays for the next purchase. */
    public static void approveNextPurchase() {
        sApproveNext = true;
    }

    public static void getUserData() {
        final UserDataResponse response = new UserDataResponse(RequestStatus.SUCCESSFUL, sUserId);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                sListener.onUserDataResponse(response);
            }
        });
    }

    public static void getPurchaseUpdates(boolean reset) {
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(RequestStatus.SUCCESSFUL, new ArrayList<Receipt>(sUnfulfilled));
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseUpdatesResponse(response);
            }
        });
    }

    public static void purchase(String sku) {
        final PurchaseResponse response;
        if (sApproveNext) {
            sApproveNext = false;
            Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku);
            sUnfulfilled.add(receipt);
            response = new PurchaseResponse(RequestStatus.SUCCESSFUL, sUserId, receipt);
        } else {
            response = new PurchaseResponse(RequestStatus.FAILED, sUserId, null);
        }
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseResponse(response);
            }
        });
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            for (Receipt r : new ArrayList<Receipt>(sUnfulfilled)) {
                if (r.getReceiptId().equals(receiptId)) {
                    sUnfulfilled.remove(r);
                }
            }
        }
    }
}
