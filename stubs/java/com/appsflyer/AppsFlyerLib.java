/*
 * Stand-in for the AppsFlyer SDK, whose analytics servers can't be had here. Each event is handed
 * on to the log, tag "AppsFlyer", with its values, the customer id and the currency.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private String customerUserId = null;
    private String currencyCode = null;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyer", "event " + eventName + " " + eventValues + " customer " + customerUserId + " currency " + currencyCode);
    }
}
