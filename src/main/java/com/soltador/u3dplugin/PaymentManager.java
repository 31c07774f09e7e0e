package com.soltador.u3dplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.soltador.billing.IabResult;
import com.soltador.billing.Purchase;
import com.soltador.heroesarena.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the stores' payment managers share: the three server URLs that Unity gives through init,
 * the state of the payment steps, the queues of purchases and orders that wait for state 9, the
 * server reply check and the dialogs. States: 0 not set up, 1 key and setup, 3 inventory,
 * 4 consume, 5 order, 6 purchase flow, 8 deliver, 9 ready. The progress dialog shows only while a
 * step is in flight, so it goes in states 0 and 9.
 */
public abstract class PaymentManager {
    static final String TAG = "hero";
    static final String KEY_ERROR_CODE = "errorCode";
    static final String KEY_ERROR_MESSAGE = "errorMessage";

    private static GooglePaymentManager sGoogle;
    private static AmazonPaymentManager sAmazon;

    protected Activity _parentActvity;
    protected boolean _isInited = false;
    protected boolean _isSupport = false;
    protected String _getkeyUrl;
    protected String _requestUrl;
    protected String _deliverUrl;
    protected String _publicKey;
    protected List<Purchase> _pendingPurchaseList = new ArrayList<Purchase>();
    protected List<String> _pendingPaymentDataList = new ArrayList<String>();
    /** Delivery attempts per order id. */
    protected Map<String, Integer> _purchaseRetryInfo = new HashMap<String, Integer>();

    private int mState = 0;
    private ProgressDialog mProgressDlg;

    public static synchronized GooglePaymentManager singletonGoogle() {
        if (sGoogle == null) {
            sGoogle = new GooglePaymentManager();
        }
        return sGoogle;
    }

    public static synchronized AmazonPaymentManager singletonAmazon() {
        if (sAmazon == null) {
            sAmazon = new AmazonPaymentManager();
        }
        return sAmazon;
    }

    /** Unity's scripts give the activity and the servers that get the key, make orders and deliver. */
    public void init(Activity activity, String getkeyUrl, String requestUrl, String deliverUrl) {
        _getkeyUrl = getkeyUrl;
        _requestUrl = requestUrl;
        _deliverUrl = deliverUrl;
        reInit(activity);
    }

    public abstract void reInit(Activity activity);

    protected abstract void doInit(Boolean isShowProgress);

    public abstract void doPayment(String paramsData, Boolean isReRequest);

    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

    protected void processPurchase(Purchase purchase, boolean isShowProgress) {
    }

    protected void consumePurchase(Purchase purchase, boolean isShowProgress) {
    }

    protected void queryInventory(boolean isShowProgress) {
    }

    protected String getIabErrorString(int code) {
        return "unkonw error(" + code + ")";
    }

    protected void complainIAbResult(IabResult result) {
    }

    /** Drops the queued work that only the store's helper could carry out. */
    protected void cleanBillingHelper() {
        _pendingPurchaseList.clear();
        _pendingPaymentDataList.clear();
    }

    /** On the activity's destruction: the helper goes, and the next payment or init sets up anew. */
    public void dispose() {
        cleanBillingHelper();
        _isInited = false;
        setState(0);
    }

    protected int getState() {
        return mState;
    }

    protected void setState(int state) {
        Log.d(TAG, "payment state " + mState + " -> " + state);
        mState = state;
        if (state == 0 || state == 9) {
            removeProgressDlg();
        }
    }

    /** Runs a queued purchase first, else replays a queued order; false when nothing waits. */
    protected boolean processPendingPurchaseOrPayment(boolean isShowProgress) {
        if (!_pendingPurchaseList.isEmpty()) {
            processPurchase(_pendingPurchaseList.remove(0), isShowProgress);
            return true;
        }
        if (!_pendingPaymentDataList.isEmpty()) {
            doPayment(_pendingPaymentDataList.remove(0), true);
            return true;
        }
        return false;
    }

    /**
     * Reads the server's error code and the keys the step needs. Returns 0 when the reply is good,
     * else the server's code, or -1 for a missing key; unless silent, the player is told.
     */
    protected int checkServerResponse(JSONObject jo, String step, String[] requiredKeys, boolean silent) {
        int code = jo.optInt(KEY_ERROR_CODE, 0);
        String problem = null;
        if (code != 0) {
            problem = jo.optString(KEY_ERROR_MESSAGE, "error " + code);
        } else {
            for (String key : requiredKeys) {
                if (!jo.has(key)) {
                    code = -1;
                    problem = "no " + key;
                    break;
                }
            }
        }
        if (code != 0) {
            Log.d(TAG, step + " failed: " + problem);
            if (!silent) {
                complain(step + ": " + problem);
            }
        }
        return code;
    }

    protected String getString(int resId, Object... formatArgs) {
        return _parentActvity.getString(resId, formatArgs);
    }

    protected void complain(final String message) {
        Log.w(TAG, "payment: " + message);
        removeProgressDlg();
        _parentActvity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(_parentActvity).setMessage(message)
                        .setPositiveButton(android.R.string.ok, null).create().show();
            }
        });
    }

    protected void complainLocalError(JSONObject jo) {
        complain(URLConnectionHelper.getLocalErrorMessage(jo));
    }

    /** Offers to send the purchase to the delivery server again. */
    protected void showPurchaseErrorDlg(final Purchase purchase) {
        removeProgressDlg();
        _parentActvity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(_parentActvity).setMessage(getString(R.string.payment_deliver_failed))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.payment_retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                processPurchase(purchase, true);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).create().show();
            }
        });
    }

    protected void showProcessDlg() {
        _parentActvity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDlg == null) {
                    mProgressDlg = ProgressDialog.show(_parentActvity, "", getString(R.string.payment_processing), true, false);
                }
            }
        });
    }

    protected void removeProgressDlg() {
        if (_parentActvity == null) {
            return;
        }
        _parentActvity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDlg != null) {
                    mProgressDlg.dismiss();
                    mProgressDlg = null;
                }
            }
        });
    }
}
