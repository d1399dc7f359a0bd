/*
 * Runs in-app purchases through an IabHelper kept in static fields, with a lazily created
 * singleton that holds the payment state inherited from Payment. init creates the helper and
 * starts setup; on success it queries the inventory and consumes each owned purchase whose SKU is
 * in the comma-separated list. pay passes a JSON request to doPay, which after Payment's checks
 * launches the purchase flow; a successful purchase is consumed and its signed data reported as
 * the receipt. The activity has to forward results to onActivityResult so the helper can finish
 * the flow, and destroy disposes the helper.
 */
package com.pelsaro.payment;

import android.content.Intent;
import android.util.Log;

import com.android.googleplay.util.IabHelper;
import com.android.googleplay.util.IabResult;
import com.android.googleplay.util.Inventory;
import com.android.googleplay.util.Purchase;
import com.android.googleplay.util.SkuDetails;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;

public class GooglePayment extends Payment {
	private static final String TAG = "GooglePlayIAB";	
	/**
	 * Set only by the setup callback; doPay refuses to pay until it is true.
	 */
	private static boolean  bIabSetup = false;
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    private static IabHelper mHelper = null;
    private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = null;
	
	
    
    static private GooglePayment _instance = null;
    public static GooglePayment getInstance()
    {
    	if (null == _instance) {
    		_instance = new GooglePayment();
    	}
    	return _instance;
    }
    
    
    
	public static void init(final String key, final String skuList) {
    	mHelper = new IabHelper(AppActivity.activity, key);
        // The key is handed to the helper, and debug logging is switched on.
        mHelper.enableDebugLogging(true);
        
        try {
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            public void onIabSetupFinished(IabResult result) {
	                if (!result.isSuccess()) {
	                    Log.i(TAG, "初始化失败:" + result.getMessage());
	                    bIabSetup = false;
	                } else {
	                    Log.d(TAG, "初始化成功. 查询库存.");
	                    bIabSetup = true;
	                    // A successful setup starts an inventory query at once, handled by
	                    // mGotInventoryListener.
	                    mHelper.queryInventoryAsync(true, mGotInventoryListener);
	                }
	            }
	        });
        } catch (Exception e) {
        	// If setup throws, the helper is dropped, so onActivityResult returns false and
        	// bIabSetup stays false.
        	mHelper = null;
        	e.printStackTrace();
        }
        
        // The setup callback reads this field when setup finishes, and it is assigned only after
        // startSetup has been called.
        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    Log.i(TAG, "查询库存失败：" + result.getMessage());
                    return;
                } else {
                    Log.i(TAG, "查询库存成功。");
                }
                             
                // Each listed SKU still owned is consumed, for example "coin1,coin2" checks both;
                // consume results are only logged and no payment event is sent.
                for (String SKU : skuList.split(",")) {
                	SkuDetails detail = inventory.getSkuDetails(SKU);
                	Purchase purchase = inventory.getPurchase(SKU);

                	if (purchase != null) {
                        Log.i(TAG, "有未消耗的商品，立即消耗. Details:" + detail);
                        mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                            public void onConsumeFinished(Purchase purchase, IabResult result) {                            
                                Log.d(TAG, "消耗操作完成.产品为:" + purchase + ", 结果: " + result);
                            }
                        });	                		
                	}
                }
                
                
            }
        };
	}
	
	public static void destroy()
	{
		// The null check makes repeated calls do nothing.
		if (mHelper != null) {
	        mHelper.dispose();
			mHelper = null;
		}
	}
	
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Without a helper the result is reported as not handled here.
		if (mHelper == null) return false;
		
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	
	public static void pay(final String information)
	{
		// Routes to the singleton so the in-progress mark and the last receipt and error live in
		// one object.
		GooglePayment.getInstance().doPay(information);
	}
	
	public static String getLastReceipt()
	{
		return GooglePayment.getInstance().lastReceipt;
	}
	
    public static int getLastError()
    {
    	return GooglePayment.getInstance().lastError;
    }
    
    // 真正支付
	@Override
	public boolean doPay(String information)
	{
		// Payment.doPay rejects an empty request or a second payment while one is pending, and
		// sets curProductInfo; the Iab state is checked only after that.
		boolean result = super.doPay(information);
		if (! result) {
			return false;
		} else {
			// sendEventFailure clears curProductInfo, so a later pay is not blocked.
			if (!bIabSetup) {
				Log.e(TAG, "Iab未初始化，无法支付。");
				sendEventFailure();
				return false;
			}
			
		    try {
		    	// information must be JSON with string fields payload and sku, such as
		    	// {"sku":"coin1","payload":"order42"}; a missing field throws and becomes a
		    	// failure event.
		    	JSONObject payParam = new JSONObject(information);
			    String payIdentifier = payParam.getString("payload");
			    String sku = payParam.getString("sku");
	
	            IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	            	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	            		Log.d(TAG, "购买操作完成:" + result + ", 购买的产品: " + purchase);
	            		
	                    if (result.isFailure()) {
	                        Log.e(TAG, "购买失败:" + result.getMessage());
	                        // 支付失败
	                        if (IabHelper.IABHELPER_USER_CANCELLED == result.getResponse()) {
	                        	sendEventCancel();
	                        } else {
	                        	sendEventFailure();
	                        }
	                        return;
	                    } 
	                    else 
	                    {
	                        // A successful purchase is consumed before success is reported, so a
	                        // failed consume ends in a failure event.
	                        mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
	                            public void onConsumeFinished(Purchase purchase, IabResult result) {                            
	                                Log.d(TAG, "消耗操作完成.产品为:" + purchase + ", 结果: " + result);
	                                if (result.isFailure()) {
	                    	        	Log.e(TAG, "消耗失败:" + result.getMessage());
	                                    sendEventFailure();
	                    	        	return;
	                    	        }
	                                try {
	                                	// The receipt is JSON with "data" holding the purchase's
	                                	// original JSON and "sign" its signature, stored as
	                                	// lastReceipt by sendEventSuccess.
	                                	JSONObject data = new JSONObject();
	                                	data.put("data", purchase.getOriginalJson());
	                                	data.put("sign", purchase.getSignature());
	                                	
	                                	sendEventSuccess(data.toString());
	                                } catch (Exception e) {
	                                	e.printStackTrace();
	                    	        	sendEventFailure();
	                                }
	                            }
	                        });	                    	
	                    }
	            	}
	            };
	            // RC_REQUEST marks this flow's activity result, and the payload string is attached
	            // to the purchase.
	            mHelper.launchPurchaseFlow(AppActivity.activity, sku, RC_REQUEST, mPurchaseFinishedListener, payIdentifier);  
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	sendEventFailure();
		    	return false;
		    }
		}
		
		// true only means the flow was launched; the outcome arrives later as a payment event.
		return true;
	}	
}
