/*
 * Stand-in for the Facebook SDK, a sign-in and sharing service that is not rebuilt here. There is
 * no analytics server: each purchase is logged, tag "AppEventsLogger", with its amount and
 * currency.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i("AppEventsLogger", "purchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
    }
}
