/*
 * Sells through Amazon's purchasing service in two server round trips, kept apart by the shared
 * payment state. doPayment runs only in state 9: it posts the order in state 5, then opens
 * Amazon's purchase in state 6. onPurchaseResponse hands the receipt and the stored order to
 * deliver, which posts to the delivery server in state 8. Only after the server accepts does it
 * report fulfillment, tell Unity and ask for the purchase updates again. Updates are taken only in
 * state 9, and only their first receipt.
 */
package com.soltador.u3dplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestStatus;
import com.amazon.device.iap.model.UserDataResponse;
import com.soltador.heroesarena.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amazon in-app purchasing, backed by the same order and delivery servers as Google Play (Amazon
 * needs no key). An order from _requestUrl names the item that Amazon sells; each receipt Amazon
 * gives is delivered through _deliverUrl and then reported fulfilled. A receipt that is not
 * fulfilled comes back in the purchase updates (asked for on init and on every onResume) and is
 * delivered then, one at a time, in state 9.
 */
public class AmazonPaymentManager extends PaymentManager implements PurchasingListener {
    /**
     * Taken from the user data or from a successful purchase, and sent with each delivery; while
     * it is still null, put drops the userId key from the delivery body.
     */
    private String mUserId;
    /** The order reply of the purchase in flight. */
    private JSONObject mOrder;

    public void onCreate() {
        _parentActvity = (Activity) U3DBridge.getContext();
        // Registering with the application context sends Amazon's answers to this object's four
        // callbacks for as long as the app runs.
        PurchasingService.registerListener(_parentActvity.getApplicationContext(), this);
    }

    public void onResume() {
        // The user id comes back in onUserDataResponse and the receipts in
        // onPurchaseUpdatesResponse.
        PurchasingService.getUserData();
        PurchasingService.getPurchaseUpdates(false);
    }

    public void onPause() {
        Log.d(TAG, "Amazon payment paused in state " + getState());
    }

    /** Amazon answers through its listener, never through the activity. */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void reInit(Activity activity) {
        _parentActvity = activity;
        // Init runs once until dispose clears _isInited; a later reInit only swaps the activity
        // that dialogs use.
        if (!_isInited) {
            doInit(false);
        }
    }

    @Override
    protected void doInit(Boolean isShowProgress) {
        // There is no key or setup step, so the manager goes straight to ready; state 9 also
        // dismisses any progress dialog.
        _isInited = true;
        _isSupport = true;
        setState(9);
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public void doPayment(final String paramsData, final Boolean isReRequest) {
        // Allows one payment at a time; a request that comes in mid-step is refused, not queued.
        if (getState() != 9) {
            complain(getString(R.string.payment_busy));
            return;
        }
        if (!isReRequest)
            showProcessDlg();
        // State 5 keeps the progress dialog, since only states 0 and 9 dismiss it.
        setState(5);
        URLConnectionHelper.asnycPostHttpRequest(_requestUrl, paramsData, new URLConnectionHelper.URLConnectionAsynCallBack() {
            @Override
            public void onRequestResult(String result) {
                // Back to ready before the checks, so every failure below leaves the manager able
                // to take a new payment.
                setState(9);
                JSONObject jo = parse(result);
                if (jo == null) {
                    complain(getString(R.string.payment_order_null_json));
                } else if (URLConnectionHelper.getLocalError(jo) != 0) {
                    complainLocalError(jo);
                } else if (checkServerResponse(jo, getString(R.string.payment_step_order), new String[]{"orderId", "item"}, false) == 0) {
                    mOrder = jo;
                    setState(6);
                    // The item is the SKU that Amazon sells; its result arrives in
                    // onPurchaseResponse.
                    PurchasingService.purchase(jo.optString("item"));
                }
            }
        });
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        if (response.getRequestStatus() == RequestStatus.SUCCESSFUL) {
            mUserId = response.getUserId();
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // Any status ends the step; a cancelled or failed purchase is only logged.
        setState(9);
        Log.d(TAG, "Amazon purchase " + response.getRequestStatus());
        if (response.getRequestStatus() == RequestStatus.SUCCESSFUL) {
            mUserId = response.getUserId();
            deliver(response.getReceipt(), mOrder, true);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        // A payment or delivery in flight blocks this, so no receipt is delivered twice at once;
        // the next updates request after a delivery brings any receipt that is still waiting.
        if (getState() != 9 || response.getRequestStatus() != RequestStatus.SUCCESSFUL || response.getReceipts().isEmpty()) {
            return;
        }
        // A receipt delivered from the updates has no order and shows neither the dialog nor the
        // failure message.
        deliver(response.getReceipts().get(0), null, false);
    }

    /** Like GooglePaymentManager's processPurchase: on success Amazon is told and Unity paid. */
    private void deliver(final Receipt receipt, final JSONObject order, final boolean isShowProgress) {
        // State 8 keeps new payments and updates out until the server answers.
        setState(8);
        JSONObject jo = new JSONObject();
        try {
            jo.put("receiptId", receipt.getReceiptId());
            jo.put("userId", mUserId);
            jo.put("sku", receipt.getSku());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isShowProgress)
            showProcessDlg();
        URLConnectionHelper.asnycPostHttpRequest(_deliverUrl, jo.toString(), new URLConnectionHelper.URLConnectionAsynCallBack() {
            @Override
            public void onRequestResult(String result) {
                setState(9);
                JSONObject reply = parse(result);
                // Silent with no required keys, so only a local error or the server's errorCode
                // counts as failure.
                if (reply == null || URLConnectionHelper.getLocalError(reply) != 0
                        || checkServerResponse(reply, "Deliver", new String[]{}, true) != 0) {
                    // Not fulfilled, so the purchase updates bring it back.
                    if (isShowProgress)
                        complain(getString(R.string.payment_deliver_failed));
                    return;
                }
                // Fulfillment is reported only after the delivery server has accepted the receipt.
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                JSONObject ret = new JSONObject();
                try {
                    // For example, an order {"orderId":"A1","transactionType":"gem"} gives
                    // product_id "gem" and order_id "A1", while a receipt from the updates gives
                    // its SKU and an empty order_id.
                    ret.put("product_id", order == null ? receipt.getSku() : order.optString("transactionType"));
                    ret.put("order_id", order == null ? "" : order.optString("orderId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                U3DBridge.notifyPayResult(ret.toString());
                if (isShowProgress)
                    Toast.makeText(_parentActvity.getApplicationContext(), getString(R.string.paymet_done_ok), Toast.LENGTH_LONG).show();
                // Asking again fetches the next receipt that is still unfulfilled.
                PurchasingService.getPurchaseUpdates(false);
            }
        });
    }

    /**
     * Gives null for a reply that is not a JSON object, and each caller treats null as a failed
     * step.
     */
    private static JSONObject parse(String result) {
        try {
            return new JSONObject(result);
        } catch (JSONException e) {
            return null;
        }
    }
}
