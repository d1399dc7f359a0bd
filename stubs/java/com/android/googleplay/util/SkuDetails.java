/*
 * Stand-in for the billing helper's SkuDetails: the store knows a product by its sku.
 */
package com.android.googleplay.util;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + sku;
    }
}
