/*
 * Runs in-app billing purchases through IabHelper and verifies and delivers each purchase via a
 * backend reached with URLConnectionHelper. doInit posts the package name to _getkeyUrl for a
 * public key, builds mHelper with that key and starts setup. On success it either drains queued
 * work or calls queryInventory. doPayment posts order data to _requestUrl and launches the
 * purchase or subscription flow for the returned item. The resulting Purchase goes to
 * processPurchase, which posts it to _deliverUrl and then consumes it. Steps are coordinated
 * through the inherited setState/getState integer: most entry points proceed only at 9, and the
 * setup, inventory, order, purchase, delivery and consumption callbacks set it back to 9.
 */
package com.sdk.platform;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.sdk.billing.IabHelper;
import com.sdk.billing.IabResult;
import com.sdk.billing.Inventory;
import com.sdk.billing.Purchase;
import com.sdk.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePaymentManager extends PaymentManager {
	
    static final String TAG = "platformsdk";
	/**
	 * Null until doInit has fetched the key, and null again after cleanBillingHelper; every
	 * billing callback checks it and stops once it is null.
	 */
	protected IabHelper mHelper;


    /**
     * SKUs collected by getSkuDetail. queryInventory asks for their details and clears the list
     * only after a successful query, so SKUs from a failed query stay for the next one.
     */
    private ArrayList<String> moreSkus = new ArrayList<String>();
	
    @Override
    protected void cleanBillingHelper(){
        if (mHelper != null){
            try {
                mHelper.dispose();
            } 
        catch (IabHelper.IabAsyncInProgressException e) {
                complain("Error dispose. Another async operation in progress.");
                e.printStackTrace();
            }
            // Nulling even after a failed dispose makes any callback still in flight return early
            // at its mHelper == null check.
            mHelper = null;
        }
		
		super.cleanBillingHelper();
	}

    @Override
    public boolean onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if (mHelper == null) {
            return false;
        }
        if ( !mHelper.handleActivityResult(requestCode, resultCode, data) ){
            return false;
        }
        
        Log.d(TAG, "onActivityResult handled by IABUtil.");
        return true;
    }


    @Override
    protected String getIabErrorString(int response){
        switch(response){
            case 3:
                return getString(R.string.iab_BILLING_UNAVAILABLE); 
            case 4:
                return getString(R.string.iab_ITEM_UNAVAILABLE); 
            case 5:
                return getString(R.string.iab_DEVELOPER_ERROR); 
            case 6:
                return getString(R.string.iab_ERROR); 
            case 7:
                return getString(R.string.iab_ITEM_ALREADY_OWNED); 
            case 8:
                return getString(R.string.iab_ITEM_NOT_OWNED); 
            case -1001:
                return getString(R.string.iab_REMOTE_EXCEPTION); 
            case -1002:
                return getString(R.string.iab_BAD_RESPONSE); 
            case -1003:
                return getString(R.string.iab_VERIFICATION_FAILED); 
            case -1004:
                return getString(R.string.iab_SEND_INTENT_FAILED); 
            case -1006:
                return getString(R.string.iab_UNKNOWN_PURCHASE_RESPONSE); 
            case -1007:
                return getString(R.string.iab_MISSING_TOKEN); 
            case -1008:
                return getString(R.string.iab_UNKNOWN_ERROR); 
            case -1009:
                return getString(R.string.iab_SUBSCRIPTIONS_NOT_AVAILABLE); 
            case -1010:
                return getString(R.string.iab_INVALID_CONSUMPTION); 
        }
        
        return "unkonw error(" + response + ")";
    }
    
    
    @Override
    protected void complainIAbResult(IabResult result){
        if (result.isFailure()){
            // -1005: the user cancelled, nothing to complain about
            if (-1005 != result.getResponse()){   
               complain(getIabErrorString(result.getResponse()));
            }
        }
    }
	
	
	@Override
	protected void consumePurchase(Purchase purchase, boolean  isShowProgress){
		
		// The state moves to 4 for the duration of the consume request; the callback returns it to
		// 9.
		setState(4);
        try {
            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) {
					
                    setState(9);    
                    Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

					// Once the helper is gone, the callback stops here, so no further queued work
					// is started after disposal.
					if (mHelper == null) return;
                    if (result.isSuccess()) {
                        Log.d(TAG, " consumption OK " + result.toString());
                        Platform.notifyUnity3dLogs("[consumePurchase] comsume finished | result = " + result.toString());
                    }
                    else {
                        Log.d(TAG, "Error while consuming: " + result);
                        Platform.notifyUnity3dLogs("[consumePurchase] comsume failed | result = " + result.toString());
                    }
                    
                    Log.i(TAG, "try to process next task");   
                    // Success or failure, the chain continues with dialogs off, so queued
                    // purchases and payments run one after another without user-facing messages.
                    processPendingPurchaseOrPayment(false);   
                    Log.d(TAG, "End consumption flow.");
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error consuming. Another async operation in progress.");
            e.printStackTrace();
        }
			
	}
	
	
	
	
	
	@Override
	protected void processPurchase(final Purchase purchase,final  boolean  isShowProgress){
		
		// Refuses when there is no helper, or when init has finished and reported billing as
		// unsupported.
		if ( mHelper == null || (!_isSupport && _isInited)){
		
            complain(getString(R.string.payment_not_support));
            Platform.notifyUnity3dLogs("[processPurchase]" + getString(R.string.payment_not_support));
            return;
            
		}

		
		// Another step is in progress, so the purchase is parked in _pendingPurchaseList and
		// handled later by processPendingPurchaseOrPayment.
		if (getState() != 9){
			_pendingPurchaseList.add(purchase);
			return;
		}
		
		// Each attempt adds one to the order's counter. Trace: calls one to six store 1 to 6 and
		// each posts a delivery. The seventh call sees 6 > 5, gives up and removes the entry, so a
		// later call starts again at 1.
		if (_purchaseRetryInfo.containsKey(purchase.getOrderId()) &&
					_purchaseRetryInfo.get(purchase.getOrderId()) > 5){
					
			Log.i(TAG, " purchase is retry too much times " + purchase);			
            Platform.notifyUnity3dLogs("[processPurchase] purchase is retry too much times " + purchase);
			// The retry error is shown only if nothing else is queued and dialogs are wanted, so a
			// batch of queued work does not stop on a message.
			if (_pendingPurchaseList.isEmpty() && _pendingPaymentDataList.isEmpty() &&
					isShowProgress)
			{
				complain(getString(R.string.payment_retry_too_much));				
			}

            // The next queued task is posted to the UI thread instead of running inside this call.
            Platform.runOnUIThread(new Runnable() {
				public void run() {
					processPendingPurchaseOrPayment(isShowProgress);                        
			}});
			_purchaseRetryInfo.remove(purchase.getOrderId());
					
		}
		else
		{
			if (_purchaseRetryInfo.containsKey(purchase.getOrderId())){
				_purchaseRetryInfo.put(purchase.getOrderId(),
						_purchaseRetryInfo.get(purchase.getOrderId()) + 1 );
			}
			else{
				_purchaseRetryInfo.put(purchase.getOrderId(), 1);
			}
			
			
			// State 8 marks the delivery request; any further processPurchase calls are queued
			// until the response sets 9.
			setState(8);
			
			
			// The body holds the purchase's original JSON and its signature; a JSONException is
			// only printed, so the body may lack a field.
			JSONObject deliverParam = new JSONObject();
			try {
				deliverParam.put("purchaseData", purchase.getOriginalJson());
				deliverParam.put("signature", purchase.getSignature());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.d(TAG, "Process Purchase :" + deliverParam.toString() );	
			if (isShowProgress) showProcessDlg();		
			
			URLConnectionHelper.asnycPostHttpRequest(_deliverUrl, deliverParam.toString(),
					new URLConnectionHelper.URLConnectionAsynCallBack(){
				public void onRequestResult(String result){
					// Reset before any check, so every delivery response, good or bad, ends the
					// busy state.
					setState(9);
									
					if (mHelper == null) return;
										
					JSONObject json = null;
					try {
						json = new JSONObject(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
									
					// An unreadable response leaves the purchase unconsumed with its retry count
					// kept, so the next inventory query submits it again.
					if (json == null){
						Log.d(TAG, "purcahse json is null");	
						if (isShowProgress){
										showPurchaseErrorDlg(purchase);
						}
										
					}
					else{
						
						// A nonzero local error code also leaves the purchase unconsumed, and it
						// is retried the same way as an unreadable response.
						int localErrorCode = URLConnectionHelper.getLocalError(json);
                        Platform.notifyUnity3dLogs("[processPurchase.onRequestResult] localError = " + localErrorCode);
                        if (localErrorCode != 0){		
                            if (isShowProgress){
                                    showPurchaseErrorDlg(purchase);
                            }
											
						}
						else{							
							// Consumption starts as soon as there is no local error and before
							// checkServerResponse is evaluated. A server error code therefore only
							// changes which message the user sees.
							consumePurchase(purchase, isShowProgress);
										
							int errorCode = checkServerResponse(json, "Deliver",
									new String[]{}, true);
									
							if (errorCode != 0){
									
								if (isShowProgress){
									showPurchaseErrorDlg(purchase);
								}
											
							}
							else{
								Log.d(TAG, "Verify and deliver success : " + purchase +
										", result: " + json);
										
								// report product and order id taken from the developer payload
								String payResult;
								try {
									// The developer payload is read as JSON; product_id comes from
									// its transactionType key and order_id from its orderId key.
									// E.g. {"orderId":"A1","transactionType":"gem"} gives
									// {"product_id":"gem","order_id":"A1"}. Any Throwable, such as
									// a missing or non-JSON payload, yields "{}", so
									// notifyPayResult still runs.
									JSONObject payload = new JSONObject(purchase.getDeveloperPayload());
									JSONObject payResultJson = new JSONObject();
									payResultJson.put("product_id", payload.optString("transactionType"));
									payResultJson.put("order_id", payload.optString("orderId"));
									payResult = payResultJson.toString();
								} catch (Throwable e) {
									e.printStackTrace();
									payResult = "{}";
								}
								Platform.notifyPayResult(payResult);												
										
								// The success toast uses the application context and appears only
								// when dialogs are wanted.
								if (isShowProgress){
									Toast.makeText(_parentActvity.getApplicationContext(),
											getString(R.string.paymet_done_ok), Toast.LENGTH_LONG).show();
								}
							} 
							
							
											
							
						}
						
					}		
				}
			});
		}
		
	}
	
	/**
	 * Copies the SKU-to-price map into a JSON object, e.g. {"coin_100":"$0.99"}, and passes its
	 * text to Platform.notifySkuDetailPrice. An entry whose put throws is skipped without a
	 * message.
	 */
	protected void onGetSkuDetailPrice(HashMap<String,String> skuDetailPrice){		
		Set<Map.Entry<String,String>> result = skuDetailPrice.entrySet();
		JSONObject skuDetailPriceJson = new JSONObject();
		
		for (Map.Entry<String,String> e : result){
			String key = e.getKey();
			String value = e.getValue();
			try {
				skuDetailPriceJson.put(key, value);
			}
			catch (JSONException e1) {
			}
		}
		String skuDetailPriceJsonStr = skuDetailPriceJson.toString();
		Log.d(TAG, "Notify C# the SKU Price: " + skuDetailPriceJsonStr);
		Platform.notifySkuDetailPrice(skuDetailPriceJsonStr);      
		}
	
	
    
    @Override
    public void reInit(Activity parentActivity){
    	// The activity is always stored, even when no init follows, so later dialogs and flows use
    	// the current one.
    	_parentActvity = parentActivity;
    	// Starts a silent init only when init never finished, no helper exists, the state is 0 and
    	// all three URLs are non-empty.
    	if (!_isInited && mHelper == null && 
    			getState() == 0 && 
    			_requestUrl != null && _requestUrl.length() > 0 && 
    			_getkeyUrl !=  null && _getkeyUrl.length() > 0 &&
    			_deliverUrl !=  null && _deliverUrl.length() > 0){
    		doInit(false);
    	}

    }
	
	
	@Override
	protected void doInit(final Boolean isShowProgress){

        
		if (_isInited && !_isSupport){
			return;
		}
		
		// get Key frist.
		JSONObject RequestParam = new JSONObject();
		try {
			// The package name is the only field sent; a JSONException here leaves the request
			// body empty.
			RequestParam.put("packageName", _parentActvity.getApplicationContext().getPackageName());
		} catch (JSONException e) {	}
		

		// State 1 covers the key request.
		setState(1);
		Log.d(TAG, "Pay Step 1 Start: Get apk key from:" + _getkeyUrl);	
		
		URLConnectionHelper.asnycPostHttpRequest(_getkeyUrl, RequestParam.toString(),
				new URLConnectionHelper.URLConnectionAsynCallBack(){
			public void onRequestResult(String result) {
				Log.d(TAG, "Pay Step 1: Get apk key result:" + result);	
				// Returning to 0 when the response arrives means a key fetch that fails below
				// leaves the manager where reInit or doPayment can start init again, since both
				// require state 0.
				setState(0);
				JSONObject json = null;
				try {
					json = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// A bad response ends init silently, even with dialogs on; _isInited stays false,
				// so init can be retried.
				if (json == null){
					Log.d(TAG, "Pay Step 1: setup failed with bad response:" + result);	
					return;
				}

				int localerrorCode = URLConnectionHelper.getLocalError(json);
				if (localerrorCode != 0)
				{
					if (isShowProgress){
						complainLocalError(json);    					
					}
					Log.d(TAG, URLConnectionHelper.getLocalErrorMessage(json));
					return;
				}
				
				// The response must carry a publicKey field; otherwise init ends here with
				// _isInited still false.
				int errorCode = checkServerResponse(json, getString(R.string.payment_step_setup),
						new String []{"publicKey"}, false);
				if (errorCode != 0){
					return;
				}
				
				_publicKey = json.optString("publicKey");

				Log.d(TAG, "Pay Step 1: Get Key " + _publicKey);	

				// State 1 again, now covering IabHelper setup.
				setState(1);
				
				if (isShowProgress) showProcessDlg();
				
				
				try {
					
					mHelper = new IabHelper(_parentActvity, _publicKey);	
	
					Log.d(TAG, "Pay Step 1: Starting setup.");
					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							Log.d(TAG, "Pay Step 1: Setup finished. result : " +
									result.getResponse() + " message : " + result.getMessage());
                            Platform.notifyUnity3dLogs("[doInit.mHelper.startSetup] Setup finished | result : " + result.getResponse() );
							// Setup completion marks init as done whatever the outcome; a failure
							// also marks billing unsupported and disposes the helper. After that,
							// doPayment, processPurchase and getSkuDetail refuse.
							setState(9);
							_isInited = true;
							if (!result.isSuccess()) {
								_isSupport = false;
								cleanBillingHelper();							
								if (isShowProgress) complainIAbResult(result);
								return;
							}
							
							// Have we been disposed of in the meantime? If so, quit.
							if (mHelper == null) return;
							
							_isSupport = true;

							Log.d(TAG, "Pay Step 1: Setup successful.");
							// If no queued purchase or payment was started, an inventory query
							// follows. It picks up unconsumed purchases and any SKUs waiting in
							// moreSkus.
							if (!processPendingPurchaseOrPayment(isShowProgress)){
								queryInventory(isShowProgress);
							}
						}
					});
				}
				catch (Throwable  e) 
				{								
					// A throw while creating the helper or starting setup is treated like a failed
					// setup: init is done and billing is unsupported.
					_isInited = true;
					_isSupport = false;																
					
					e.printStackTrace();		
					removeProgressDlg();
				}
		}});
	}

	@Override
	protected void queryInventory(final boolean isShowProgress) {
		Log.d(TAG, "Pay Step 1: Querying inventory list=" + this.moreSkus.toString());
		if (isShowProgress) showProcessDlg();
	
		/* check if we need check purchase. */
		setState(3);
        try {
            mHelper.queryInventoryAsync(true, this.moreSkus, null,
                    new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result,
                                Inventory inventory) {
                            Log.d(TAG, "Pay Query inventory finished.");
                            setState(9);
							if (mHelper == null) return;
                            if (result.isFailure()) {
                                Log.d(TAG, "Pay Failed to query inventory: " + result);
                                Platform.notifyUnity3dLogs("[queryInventory.onQueryInventoryFinished] Failed to query inventory: " + result);
                                if (isShowProgress) complainIAbResult(result);	 		
                                return;
                            }

                            Log.d(TAG, "Pay Query inventory was successful.");
							
                            HashMap<String, String> skuDetailPriceMap = new HashMap<String, String>();
                            // Only SKUs that the inventory returned details for get a price; the
                            // callback runs only if at least one price was found.
                            for (int idx=0; idx<moreSkus.size(); ++idx) {
                                String sku = moreSkus.get(idx);
                                SkuDetails detail = inventory.getSkuDetails(sku);
                                if (detail != null) {
                                    skuDetailPriceMap.put(sku, detail.getPrice());
                                }
                            }
                            if (!skuDetailPriceMap.isEmpty()) {
                                onGetSkuDetailPrice(skuDetailPriceMap);
                            }
                            // Cleared after any successful query, including SKUs that returned no
                            // details.
                            moreSkus.clear();
							

							List<Purchase> notConsumedPruchase = inventory.getAllPurchases();
							Log.d(TAG, "Pay Initial inventory query finished; "+
									" Not consumed Purchase Size: " + notConsumedPruchase.size());
							
							// The queue is emptied because the inventory lists every unconsumed
							// purchase again. The first processPurchase finds state 9 and moves it
							// to 8, so the rest are re-queued in _pendingPurchaseList.
							_pendingPurchaseList.clear();
							
							if (!notConsumedPruchase.isEmpty()){
								for (Purchase p : notConsumedPruchase){
									processPurchase(p, isShowProgress);
								}
							} else {
                                Log.i(TAG, "Pay try to process next task after init");   
                            }
						}
                    });
        } catch (IllegalStateException e) {
            // IllegalStateException from the helper is reported as busy, and the state stays 3.
            complain(getString(R.string.payment_busy));
        }
        catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
            e.printStackTrace();
        }
	}
	
	
	@Override
	public void doPayment(final String orderData, final Boolean isFromPending){

		Log.i(TAG, "GooglePaymentManager.java.doPayment() with string " + orderData);
		if (!_isSupport && _isInited){
			complain(getString(R.string.payment_not_support));
            Platform.notifyUnity3dLogs("[GooglePaymentManager.doPayment] payment_not_support | _isSupport : " + _isSupport
                + " | _isInited : " + _isInited);			
			return;
		}
		
		
		// With no helper, state 0 and all URLs set, the order is queued and a visible init starts.
		// Once setup succeeds, processPendingPurchaseOrPayment picks the order up.
		if (!isFromPending && mHelper == null && getState() == 0 && 
				_requestUrl != null && _requestUrl.length() > 0 && 
				_getkeyUrl !=  null && _getkeyUrl.length() > 0 &&
				_deliverUrl !=  null && _deliverUrl.length() > 0){
			
			_pendingPaymentDataList.add(orderData);
			
			Log.i(TAG, "DO PAY INIT BEFORE PAYMENT, LAST INIT IS FAILED");
			Platform.notifyUnity3dLogs("[GooglePaymentManager.doPayment] DO PAY INIT BEFORE PAYMENT, LAST INIT IS FAILED");			
			showProcessDlg();
			
			doInit(true);		
		
			return;				
		}
		
		// Any other state than 9 rejects the order without queuing it.
		if (getState() != 9){
			complain(getString(R.string.payment_busy));
			return;
		}

		if (!isFromPending) showProcessDlg();	
		// State 5 covers the order request.
		setState(5);  
		URLConnectionHelper.asnycPostHttpRequest(_requestUrl, orderData,
				new URLConnectionHelper.URLConnectionAsynCallBack(){

			public void onRequestResult(String result) {
                Boolean isSubscriptionPayment = false;
				setState(9);
                Log.i(TAG, "onRequestResult url: " + _requestUrl);
                Log.i(TAG, "onRequestResult result: " + result);
                Platform.notifyUnity3dLogs("[doPayment.asnycPostHttpRequest.onRequestResult] url : " + _requestUrl +
                    " | result : " + result);
                
				JSONObject json = null;
				try {
					json = new JSONObject(result);

                    // An item_type of "subs" in the caller's order data selects the subscription
                    // flow. If the order data fails to parse, the server JSON is kept and the
                    // payment proceeds as a one-time purchase.
                    JSONObject orderDataJson = new JSONObject(orderData);
                    Log.i(TAG, "orderData json: " + orderDataJson.toString());
                    //check order type
                    String item_type = orderDataJson.optString("item_type");
                    if ((item_type != null) && item_type.equals("subs")) {
                        Log.i(TAG, "item_type is subs, this is subscription payment");
                        isSubscriptionPayment = true;
                    }

				} catch (JSONException e) {
                    Log.i(TAG, "onRequestResult JSONException " + e.toString());
                    Platform.notifyUnity3dLogs("[doPayment.asnycPostHttpRequest.onRequestResult] JSONException : " + e.toString());
					e.printStackTrace();
				}

				if (json == null){

					// An unreadable order response is reported even for orders replayed from the
					// queue.
					complain(getString(R.string.payment_order_null_json));
					return;
				}
                Log.i(TAG, "onRequestResult json: " + json.toString());
				int localError = URLConnectionHelper.getLocalError(json);
				if (localError != 0)
				{
					complainLocalError(json);
                    Platform.notifyUnity3dLogs("[doPayment.asnycPostHttpRequest.onRequestResult] localError : " + localError);
					return;
				}

				// The order response must contain orderId and item before the billing flow starts.
				int errorCode = checkServerResponse(json, getString(R.string.payment_step_order,
						false), new String []{"orderId", "item"}, false);
				if (errorCode != 0){
                    Log.i(TAG, "onRequestResult checkServerResponse failed");
                    Platform.notifyUnity3dLogs("[doPayment.asnycPostHttpRequest.onRequestResult] checkServerResponse failed | errorCode : " + errorCode);
					return;
				}
				// State 6 marks the billing flow as running until its callback resets to 9.
				setState(6);
                
				// The whole order response becomes the developer payload, which processPurchase
				// later reads to build the pay result.
				String extraData = json.toString();
                String skuId = convertSkuIdToAndroid(json.optString("item"));
                // Both helpers ignore the item's content: the id passes through unchanged and the
                // type is always "inapp", which is only logged.
                String skuType = getSkuIdAndroidItemType(json.optString("item"));
                try {
                    Log.d(TAG, "launchPurchaseFlow: " + skuId + ", skuType: " + skuType + ", payload: " + extraData);
                    Platform.notifyUnity3dLogs("[doPayment.launchPurchaseFlow] skuId : " + skuId + " | skuType : " + skuType);
                    
                    
                    // Create payment callback
                    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedCallback = new IabHelper.OnIabPurchaseFinishedListener() {
                        public void onIabPurchaseFinished(IabResult result,
                                Purchase purchase) {	
                            setState(9);
                            Log.d(TAG, "Pay Purchase finished: " + result + ", purchase: " + purchase);
                            Platform.notifyUnity3dLogs("[doPayment] Purchase finished, result : " + result + " | purchase : " + purchase);
                            
                            if (mHelper == null) {
                                Log.d(TAG, "mHelper has been destroyed");
                                return;
                            }
                            // For response 7, an inventory query runs instead of a complaint, so
                            // the owned, unconsumed purchase gets delivered. Other failures are
                            // reported, and -1005 is silent.
                            if (result.isFailure()) {
                                // 7: item already owned, look it up in the inventory instead
                                if (result.getResponse() == 7) {
                                    queryInventory(!isFromPending);
                                } else {
                                    complainIAbResult(result);
                                }
                                return;
                            }
                            
                            
                            // Dialogs during delivery are shown only for payments the user started
                            // directly.
                            processPurchase(purchase, !isFromPending);
                        }
                    };
                    
                    
                    // Start payment / subscription flow
                    if (isSubscriptionPayment) {
                        Log.i(TAG, "Call launchSubscriptionPurchaseFlow()");
                        // Both branches pass the same request code 11211. The flow's result comes
                        // back through onActivityResult and mHelper.handleActivityResult.
                        mHelper.launchSubscriptionPurchaseFlow(_parentActvity, skuId,  
                            11211, purchaseFinishedCallback, extraData);
                    } else { 
                    Log.i(TAG, "Call launchPurchaseFlow()");
                        mHelper.launchPurchaseFlow(_parentActvity, skuId,  
                            11211, purchaseFinishedCallback, extraData);
                    }
                            
                } catch (IabHelper.IabAsyncInProgressException e) {
                    complain("Error launching purchase flow. Another async operation in progress.");
                    e.printStackTrace();
                }
			}				
		});
		
	}
	
    /**
     * The SKUs are added before any check, so a refused call still leaves them for the next
     * successful query, such as the one after setup. Duplicates are kept in the list but collapse
     * in the price map.
     */
    public void getSkuDetail(ArrayList<String> moreSkus) {
        this.moreSkus.addAll(moreSkus);

        Log.d(TAG, "Pay getSkuDetail : _isSupport=" + _isSupport + " _isInited=" + _isInited);
        // Refused when billing was found unsupported, or while another step holds the state.
        if (!_isSupport && _isInited){
           	Log.d(TAG, "Pay getSkuDetail canceled because init or support");
            return;
        }

        if (getState() != 9) {
            Log.d(TAG, "Pay getSkuDetail canceled because of state");
            return;
        }

        // Queried without dialogs, so failures here are only logged.
        queryInventory(false);
    }
    


    /**
     * Returns the id unchanged.
     */
    public static String convertSkuIdToAndroid(String id) {
        return id;
    }    

    /**
     * Returns "inapp" for any id, including null.
     */
    public static String getSkuIdAndroidItemType(String id) {
        return "inapp";
    }



}
