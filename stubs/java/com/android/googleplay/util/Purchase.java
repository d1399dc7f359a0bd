/*
 * Stand-in for the billing helper's Purchase: the store's purchase JSON and its signature.
 */
package com.android.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // Reads only productId, while Google's Purchase also parses order id, token, payload and
        // state.
        this.sku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + originalJson;
    }
}
