/*
 * Stand-in for the in-app billing helper over the Google Play Store, which is not rebuilt here.
 * The store keeps the purchases that are owned and not yet consumed. launchPurchaseFlow starts the
 * store's buy screen for result, and only the answer that comes back through handleActivityResult
 * can carry a paid purchase: by itself the store answers unpaid.
 */
package com.android.googleplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String TAG = "IabHelper";

    // the store's purchases that are owned and not yet consumed, by sku
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging = false;
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener = null;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Both arguments are ignored; Google's helper keeps the key to verify each purchase's
     * signature.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void logDebug(String msg) {
        if (debugLogging) {
            Log.d(TAG, msg);
        }
    }

    // the billing service connects later, as on a device
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Reports success without binding to any billing service.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                for (Purchase purchase : owned.values()) {
                    inventory.addPurchase(purchase);
                    if (querySkuDetails) {
                        inventory.addSkuDetails(new SkuDetails(purchase.getSku()));
                    }
                }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        Intent intent = new Intent("com.android.vending.billing.PURCHASE");
        intent.putExtra("sku", sku);
        intent.putExtra("developerPayload", extraData);
        // Starts a plain intent carrying the sku, where Google's helper gets a buy intent from the
        // billing service and starts it as an IntentSender; nor is setup checked, where Google's
        // helper throws IllegalStateException.
        act.startActivityForResult(intent, requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        String purchaseData = (data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA));
        logDebug("Purchase result code " + resultCode + ", data: " + purchaseData);

        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        } else if (purchaseData == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData."), null);
        } else {
            try {
                // The signature is stored but never verified, and the intent's RESPONSE_CODE extra
                // is not read, unlike Google's helper.
                Purchase purchase = new Purchase(purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
                owned.put(purchase.getSku(), purchase);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (owned.remove(purchase.getSku()) != null) {
                    listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
                } else {
                    listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
                }
            }
        });
    }

    public void dispose() {
        // Only drops the purchase listener; Google's helper also unbinds the billing service.
        logDebug("Disposing.");
        purchaseListener = null;
    }
}
