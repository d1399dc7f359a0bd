/*
 * Stand-in for the billing helper's Inventory: what the store answers to a query.
 */
package com.android.googleplay.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Only two lookups; Google's Inventory also offers hasPurchase and hasDetails.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
