/*
 * Connects Google Play in-app billing to the Unity game through a server. `doInit` posts the
 * package name to `_getkeyUrl`, builds an `IabHelper` with the returned `publicKey`, and starts
 * setup. When setup succeeds it drains pending work or queries inventory. `doPayment` posts to
 * `_requestUrl` for an order and launches the purchase flow with that order as payload.
 * `processPurchase` posts the purchase to `_deliverUrl`, consumes it and notifies Unity. The
 * shared `getState`/`setState` integer is 9 between operations, and new payments and deliveries
 * start only at 9. Each async callback checks `mHelper` for null so it stops after disposal.
 */
package com.soltador.u3dplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.soltador.billing.IabHelper;
import com.soltador.billing.IabHelper.IabAsyncInProgressException;
import com.soltador.billing.IabResult;
import com.soltador.billing.Inventory;
import com.soltador.billing.Purchase;
import com.soltador.billing.SkuDetails;
import com.soltador.heroesarena.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields and methods used here but not declared here, such as `_pendingPurchaseList`,
 * `_purchaseRetryInfo`, the URLs and `processPendingPurchaseOrPayment`, come from
 * `PaymentManager`.
 */
public class GooglePaymentManager extends PaymentManager {
    static final String TAG = "hero";

    /**
     * Collects SKUs asked for through `getSkuDetail`. The list is cleared only after a successful
     * inventory query, so SKUs from a failed or skipped query are asked for again next time.
     */
    private ArrayList<String> moreSkus = new ArrayList<String>();

    /**
     * Null until a public key has been fetched and a helper built, and null again after
     * `cleanBillingHelper`. Callbacks test it to drop results that arrive after disposal.
     */
    protected IabHelper mHelper;

    /**
     * Returns the id unchanged, so the item id from the order server must already be a Play SKU.
     */
    public static String convertSkuIdToAndroid(String iosSkuId) {
        return iosSkuId;
    }

    /**
     * Always answers "inapp", whatever the id.
     */
    public static String getSkuIdAndroidItemType(String iosSkuId) {
        return "inapp";
    }

    @Override
    protected void cleanBillingHelper() {
        if (mHelper != null) {
            try {
                // `dispose` throws while another helper call is still running. The reference is
                // cleared anyway, so pending callbacks will return early.
                mHelper.dispose();
            } catch (IabAsyncInProgressException e) {
                complain("Error dispose. Another async operation in progress.");
                e.printStackTrace();
            }
            mHelper = null;
        }
        super.cleanBillingHelper();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        boolean bRet = false;
        // True only when a helper exists and recognised the request code. Otherwise the caller
        // must route the result elsewhere.
        if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
            bRet = true;
        }
        return bRet;
    }

    // Maps an IabResult response code to a user-readable message
    @Override
    protected String getIabErrorString(int code) {
        String str;
        // Known response codes map to localized resource strings. Any other code falls to the
        // default, so 42 gives "unkonw error(42)".
        switch (code) {
            case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                str = getString(R.string.iab_BILLING_UNAVAILABLE);
                break;
            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                str = getString(R.string.iab_ITEM_UNAVAILABLE);
                break;
            case 5:
                str = getString(R.string.iab_DEVELOPER_ERROR);
                break;
            case 6:
                str = getString(R.string.iab_ERROR);
                break;
            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                str = getString(R.string.iab_ITEM_ALREADY_OWNED);
                break;
            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                str = getString(R.string.iab_ITEM_NOT_OWNED);
                break;
            case -1001:
                str = getString(R.string.iab_REMOTE_EXCEPTION);
                break;
            case IabHelper.IABHELPER_BAD_RESPONSE:
                str = getString(R.string.iab_BAD_RESPONSE);
                break;
            case IabHelper.IABHELPER_VERIFICATION_FAILED:
                str = getString(R.string.iab_VERIFICATION_FAILED);
                break;
            case -1004:
                str = getString(R.string.iab_SEND_INTENT_FAILED);
                break;
            case IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
                str = getString(R.string.iab_UNKNOWN_PURCHASE_RESPONSE);
                break;
            case -1007:
                str = getString(R.string.iab_MISSING_TOKEN);
                break;
            case -1008:
                str = getString(R.string.iab_UNKNOWN_ERROR);
                break;
            case -1009:
                str = getString(R.string.iab_SUBSCRIPTIONS_NOT_AVAILABLE);
                break;
            case -1010:
                str = getString(R.string.iab_INVALID_CONSUMPTION);
                break;
            default:
                str = "unkonw error(" + code + ")";
        }
        return str;
    }

    @Override
    protected void complainIAbResult(IabResult result) {
        // Successful results produce no message.
        if (result.isFailure() == false)
            return;

        // A user who cancelled is not told.
        if (result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED) {
            complain(getIabErrorString(result.getResponse()));
        }
    }

    @Override
    protected void consumePurchase(final Purchase purchase, final boolean isShowProgress) {
        // State 4 marks a consumption in flight. The callback puts it back to 9 whether
        // consumption worked or not.
        setState(4);
        try {
            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    setState(9);
                    Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                    // if we were disposed of in the meantime, quit.
                    if (mHelper == null) return;

                    if (result.isSuccess()) {
                        Log.d(TAG, " consumption OK " + result.toString());
                    }
                    else {
                        // handle error
                        Log.d(TAG, "Error while consuming: " + result);
                    }

                    Log.i(TAG, "try to process next task");
                    // Runs after every finished consumption, so the next queued purchase or
                    // payment starts only once this one is consumed. A disposal in the meantime
                    // stops the chain at the null check above.
                    processPendingPurchaseOrPayment(false);
                    Log.d(TAG, "End consumption flow.");
                }
            });
        } catch (IabAsyncInProgressException e) {
            complain("Error consuming. Another async operation in progress.");
            e.printStackTrace();
        }
    }

    @Override
    protected void processPurchase(final Purchase purchase, final boolean isShowProgress) {
        // Complains when there is no helper, or when initialization has finished and billing is
        // unsupported.
        if (mHelper == null || (!_isSupport && _isInited))
            complain(getString(R.string.payment_not_support));
        else {
            if (getState() != 9) {
                // Busy, so the purchase is queued in the pending list and picked up later by
                // `processPendingPurchaseOrPayment`.
                _pendingPurchaseList.add(purchase);
            } else {
                // The count goes up on each delivery attempt, starting at 1. Attempts one to six
                // set it to 1 through 6 and proceed. The seventh sees 6 > 5 and skips the purchase
                // without consuming it.
                if (_purchaseRetryInfo.containsKey(purchase.getOrderId()) && _purchaseRetryInfo.get(purchase.getOrderId()) > 5) {
                    Log.i(TAG, " purchase is retry too much times " + purchase);
                    if (_pendingPurchaseList.isEmpty() && _pendingPaymentDataList.isEmpty()) {
                        if (isShowProgress)
                            complain(getString(R.string.payment_retry_too_much));
                    }
                    // Skipping moves straight on to the next pending item, posted to the UI thread
                    // rather than run inside this call.
                    U3DBridge.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            processPendingPurchaseOrPayment(isShowProgress);
                        }
                    });
                } else {
                    if (_purchaseRetryInfo.containsKey(purchase.getOrderId())) {
                        _purchaseRetryInfo.put(purchase.getOrderId(), _purchaseRetryInfo.get(purchase.getOrderId()).intValue() + 1);
                    } else {
                        _purchaseRetryInfo.put(purchase.getOrderId(), 1);
                    }

                    // State 8 while the delivery request is out. The server verifies the raw
                    // purchase JSON against its signature.
                    setState(8);
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("purchaseData", purchase.getOriginalJson());
                        jo.put("signature", purchase.getSignature());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.d(TAG, "Process Purchase :" + jo.toString());
                    if (isShowProgress)
                        showProcessDlg();

                    URLConnectionHelper.asnycPostHttpRequest(_deliverUrl, jo.toString(), new URLConnectionHelper.URLConnectionAsynCallBack() {
                        @Override
                        public void onRequestResult(String result) {
                            // State returns to 9 first, so the consumption and queue draining
                            // below can run.
                            setState(9);
                            if (mHelper == null)
                                return;
                            JSONObject jo = null;
                            try {
                                jo = new JSONObject(result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Null when the body is not valid JSON. The purchase stays unconsumed
                            // and is found again by a later inventory query.
                            if (jo == null) {
                                Log.d(TAG, "purcahse json is null");
                                if (isShowProgress)
                                    showPurchaseErrorDlg(purchase);
                            } else {
                                int localError = URLConnectionHelper.getLocalError(jo);
                                if (localError != 0) {
                                    if (isShowProgress)
                                        showPurchaseErrorDlg(purchase);
                                } else {
                                    // Consumption starts as soon as the request itself succeeded,
                                    // ahead of reading the server's "Deliver" result below.
                                    consumePurchase(purchase, isShowProgress);
                                    if (checkServerResponse(jo, "Deliver", new String[]{}, true) != 0) {
                                        if (isShowProgress)
                                            showPurchaseErrorDlg(purchase);
                                    } else {
                                        Log.d(TAG, "Verify and deliver success : " + purchase + ", result: " + jo);
                                        String notifyStr;
                                        try {
                                            // For purchases started by `doPayment`, the payload is
                                            // the order JSON from the server. For example,
                                            // {"orderId":"A1","transactionType":"gem"} becomes
                                            // {"product_id":"gem","order_id":"A1"}. Any parse
                                            // failure sends "{}".
                                            String developerPayload = purchase.getDeveloperPayload();
                                            JSONObject o = new JSONObject(developerPayload);
                                            JSONObject ret = new JSONObject();
                                            ret.put("product_id", o.optString("transactionType"));
                                            ret.put("order_id", o.optString("orderId"));
                                            notifyStr = ret.toString();
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                            notifyStr = "{}";
                                        }
                                        U3DBridge.notifyPayResult(notifyStr);
                                        if (isShowProgress)
                                            Toast.makeText(_parentActvity.getApplicationContext(), getString(R.string.paymet_done_ok), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds one JSON object keyed by SKU with the price string as value and hands it to Unity. An
     * entry that cannot be added is dropped silently.
     */
    protected void onGetSkuDetailPrice(HashMap<String, String> data) {
        Set <Map.Entry <String, String>> dataSet = data.entrySet();
        JSONObject jo = new JSONObject();
        for (Map.Entry<String, String> stringEntry : dataSet) {
            String skuId = stringEntry.getKey();
            String price = stringEntry.getValue();
            try {
                jo.put(skuId, price);
            } catch (JSONException e) {
            }
        }
        String ret = jo.toString();
        Log.d(TAG, "Notify C# the SKU Price: " + ret);
        U3DBridge.notifySkuDetailPrice(ret);
    }

    @Override
    public void reInit(Activity activity){
        _parentActvity = activity;
        // Only updates the activity unless nothing has been initialized, there is no helper, state
        // is 0 and all three URLs are non-empty. Only then does it start a silent init.
        if (_isInited == false && mHelper == null && getState() == 0){
            if (_requestUrl != null && _requestUrl.length() > 0 &&
                    _getkeyUrl != null && _getkeyUrl.length() > 0 &&
                    _deliverUrl != null && _deliverUrl.length() > 0) {
                doInit(false);
            }
        }
    }

    @Override
    protected void doInit(final Boolean isShowProgress){
        // Once setup has reported billing unsupported, init is never retried.
        if (_isInited && !_isSupport) {
            return;
        }

        JSONObject sendData = new JSONObject();
        try {
            sendData.put("packageName", _parentActvity.getApplicationContext().getPackageName());
        } catch (JSONException e1) {
        }

        // State 1 while fetching the key. The callback resets it to 0, so a failed key request
        // leaves the manager in the uninitialized state that `doPayment` and `reInit` retry from.
        setState(1);
        URLConnectionHelper.asnycPostHttpRequest(_getkeyUrl, sendData.toString(), new URLConnectionHelper.URLConnectionAsynCallBack() {
            @Override
            public void onRequestResult(String result) {
                setState(0);

                JSONObject jo = null;
                try {
                    jo = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jo == null) {
                    Log.d(TAG, "setup faile with bad response:" + result);
                } else {
                    int localError = URLConnectionHelper.getLocalError(jo);
                    if (localError != 0) {
                        if (isShowProgress)
                            complainLocalError(jo);
                        Log.d(TAG, URLConnectionHelper.getLocalErrorMessage(jo));
                    } else {
                        // The setup step succeeds only if the server response passes the check and
                        // carries "publicKey".
                        if (checkServerResponse(jo, getString(R.string.payment_step_setup), new String[]{"publicKey"}, false) == 0) {
                            _publicKey = jo.optString("publicKey");
                            setState(1);
                            if (isShowProgress)
                                showProcessDlg();
                            try {
                                mHelper = new IabHelper(_parentActvity, _publicKey);

                                // Start setup. This is asynchronous and the specified listener
                                // will be called once setup completes.
                                Log.d(TAG, "Starting setup.");

                                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                                @Override
                                public void onIabSetupFinished(IabResult result) {
                                    Log.d(TAG, "Setup finished.");
                                    // Setup always ends at state 9 with `_isInited` set. A failure
                                    // also marks billing unsupported and disposes the helper,
                                    // which blocks later payments.
                                    setState(9);
                                    _isInited = true;
                                    if (!result.isSuccess()) {
                                        _isSupport = false;

                                        cleanBillingHelper();
                                        // Oh noes, there was a problem.
                                        if (isShowProgress)
                                            complainIAbResult(result);
                                        return;
                                    }

                                    // if we were disposed of in the meantime, quit.
                                    if (mHelper == null) return;

                                    _isSupport = true;
                                    Log.d(TAG, "Setup successful. ");
                                    // Pending purchases or payments take priority. The inventory
                                    // query runs only when there was nothing to process.
                                    if (false == processPendingPurchaseOrPayment(isShowProgress))
                                        queryInventory(isShowProgress);
                                }
                            });
                            }
                            catch(Throwable t){
                                // A failure while building or starting the helper also counts as
                                // unsupported, so no retry happens.
                                _isInited = true;
                                _isSupport = false;
                                t.printStackTrace();
                                removeProgressDlg();
                            }
                        }
                    }
                }
            }
        });
    }

    // Queries prices of the requested skus and the owned purchases asynchronously,
    // then processes every purchase not yet consumed
    @Override
    protected void queryInventory(final boolean isShowProgress) {
        Log.d(TAG, "Querying inventory.");
        if (isShowProgress)
            showProcessDlg();
        // State 3 while the query runs.
        setState(3);
        try {
            // The true argument asks for SKU details as well, for the SKUs in `moreSkus`.
            mHelper.queryInventoryAsync(true, moreSkus, null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    Log.d(TAG, "Query inventory finished.");
                    setState(9);
                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) return;

                    // Is it a failure?
                    if (result.isFailure()) {
                        Log.d(TAG, "Failed to query inventory: " + result);
                        if (isShowProgress)
                            complainIAbResult(result);
                        return;
                    }

                    Log.d(TAG, "Query inventory was successful.");
                HashMap<String,String> skuPriceResult = new HashMap<String, String>();
                for (int i = 0; i < moreSkus.size(); i ++) {
                    String sku = moreSkus.get(i);
                    SkuDetails details = inventory.getSkuDetails(sku);
                    // SKUs that Play returned no details for are left out of the price map.
                    if (details != null) {
                        String price = details.getPrice();
                        skuPriceResult.put(sku, price);
                    }
                }
                if (skuPriceResult.isEmpty() == false) {
                    onGetSkuDetailPrice(skuPriceResult);
                }
                moreSkus.clear();

                    List<Purchase> allPurchases = inventory.getAllPurchases();
                    Log.d(TAG, "Initial inventory query finished;  Not comsumed Pachase Size: " + allPurchases.size());

                    // The owned, unconsumed purchases from Play replace the queue. State is 9
                    // here, so the first purchase starts delivery (state 8), and with three
                    // purchases the other two are re-queued by `processPurchase`.
                    _pendingPurchaseList.clear();
                    if (!allPurchases.isEmpty()) {
                        for (Purchase p : allPurchases) {
                            processPurchase(p, isShowProgress);
                        }
                    } else {
                        Log.i(TAG, "try to process next task after init");
                    }
                }
            });
        } catch (IllegalStateException e) {
            // An `IllegalStateException` from the helper is reported as "busy".
            complain(getString(R.string.payment_busy));
        } catch (IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
            e.printStackTrace();
        }
    }

    @Override
    public void doPayment(final String paramsData, final Boolean isReRequest){
        Log.i(TAG, "GooglePaymentManager.java.doPayment() with string " + paramsData);
        // Once setup has reported billing unsupported, every payment is refused.
        if (!_isSupport && _isInited) {
            complain(getString(R.string.payment_not_support));
        }
        else if (isReRequest == false && mHelper == null && getState() == 0) {//没有初始化
            if (_requestUrl != null && _requestUrl.length() > 0 &&
                    _getkeyUrl != null && _getkeyUrl.length() > 0 &&
                    _deliverUrl != null && _deliverUrl.length() > 0) {
                // The payment is queued and a visible init started. After setup,
                // `processPendingPurchaseOrPayment` picks the payment up from this queue.
                _pendingPaymentDataList.add(paramsData);

                Log.i(TAG, "DO PAY INIT BEFORE PAYMENT, LAST INIT IS FAILED");
                showProcessDlg();//建立连接获取publickey
                doInit(true);
                return;
            }
            complain(getString(R.string.payment_busy));
            return;
        }
        else if (getState() != 9) {
            complain(getString(R.string.payment_busy));
            return;
        }
        else {
            if (isReRequest == false)
                showProcessDlg();
            // State 5 while requesting an order. A response that fails the check or lacks
            // "orderId" or "item" ends at state 9 with no purchase flow.
            setState(5);
            URLConnectionHelper.asnycPostHttpRequest(_requestUrl, paramsData, new URLConnectionHelper.URLConnectionAsynCallBack() {
                @Override
                public void onRequestResult(String result) {
                    setState(9);
                    JSONObject jo = null;
                    try {
                        jo = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jo == null) {
                        complain(getString(R.string.payment_order_null_json));
                    } else {
                        int localError = URLConnectionHelper.getLocalError(jo);
                        if (localError != 0) {
                            complainLocalError(jo);
                        } else {
                            if (checkServerResponse(jo, getString(R.string.payment_step_order, false), new String[]{"orderId", "item"}, false) == 0) {
                                // State 6 while the Play purchase screen is open. The result comes
                                // back through `onActivityResult`, which must be forwarded to this
                                // manager.
                                setState(6);

                                // The whole order response becomes the developer payload, which
                                // `processPurchase` later reads for "orderId" and
                                // "transactionType".
                                String payload = jo.toString();
                                String skuId = convertSkuIdToAndroid(jo.optString("item"));
                                getSkuIdAndroidItemType(jo.optString("item"));
                                try {
                                    mHelper.launchPurchaseFlow(_parentActvity, skuId, 11211,
                                            new IabHelper.OnIabPurchaseFinishedListener() {
                                                @Override
                                                public void onIabPurchaseFinished(IabResult result,
                                                                                  Purchase purchase) {
                                                    setState(9);
                                                    Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                                                    // if we were disposed of in the meantime, quit.
                                                    if (mHelper == null) return;

                                                    if (result.isFailure()) {
                                                        if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                                                            // An item that is already owned is delivered by
                                                            // querying inventory, which feeds each unconsumed
                                                            // purchase into `processPurchase`.
                                                            queryInventory(!isReRequest);//后台补发
                                                        } else {
                                                            complainIAbResult(result);
                                                        }
                                                        return;
                                                    }
                                                    processPurchase(purchase, !isReRequest);
                                                }
                                            }, payload);
                                } catch (IabAsyncInProgressException e) {
                                    complain("Error launching purchase flow. Another async operation in progress.");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    public void getSkuDetail(ArrayList<String> skusToQuery){
        // Requested SKUs are kept even when no query can run now. A later `queryInventory`, such
        // as the one after setup, includes them.
        moreSkus.addAll(skusToQuery);
        Log.d("PaymentManagerGooglePlay", "_isSupport=" + _isSupport + " _isInited=" + _isInited);
        if (!_isSupport && _isInited) {
            return;
        }

        // The query runs only when idle. Otherwise the SKUs wait in `moreSkus`.
        if (getState() == 9)
            queryInventory(false);
    }
}
