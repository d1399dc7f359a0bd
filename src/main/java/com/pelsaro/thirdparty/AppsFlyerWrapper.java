/*
 * Forwards the user id, currency code and in-app events from the game to the AppsFlyer SDK through
 * static calls, tying each event to AppActivity.activity.
 */
package com.pelsaro.thirdparty;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;

public class AppsFlyerWrapper {
    public static void setCustomerUserId(String userId) {
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
    }

    public static void setCurrencyCode(String code) {
        AppsFlyerLib.getInstance().setCurrencyCode(code);
    }

    /**
     * Reports a purchase under the af_purchase event name, with the revenue passed on as the given
     * string rather than parsed to a number.
     */
    public static void PurchaseEvent(String currency, String purchaseRevenue) {
        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put("af_revenue", purchaseRevenue);
        eventValues.put("af_currency", currency);
        AppsFlyerLib.getInstance().trackEvent(AppActivity.activity, "af_purchase", eventValues);
    }

    public static void trackEvent(String event, String eventValuesString) {
        // fastjson's JSONObject is a Map<String, Object>, so the parsed object goes straight to
        // the SDK as the event values.
        JSONObject jsonObject = JSON.parseObject(eventValuesString);
        AppsFlyerLib.getInstance().trackEvent(AppActivity.activity, event, jsonObject);
    }
}
