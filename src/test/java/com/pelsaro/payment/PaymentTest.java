/*
 * Tests the payment-method chooser in Payment and the Google Play purchase flow in GooglePayment.
 * Each test initialises the store for the coin and gem products, lets setup finish on the looper
 * and clears the log, so events() starts empty. Purchases are answered with an intent holding
 * purchase data and a fixed signature. The outcome is read from the events, the last error code
 * and the last receipt.
 */
package com.pelsaro.payment;

import static com.android.googleplay.util.IabHelper.RESPONSE_INAPP_PURCHASE_DATA;
import static com.android.googleplay.util.IabHelper.RESPONSE_INAPP_SIGNATURE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.googleplay.util.IabHelper;
import com.android.googleplay.util.Inventory;

import java.util.List;

import org.cocos2dx.javascript.AppTest;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class PaymentTest extends AppTest {
    /**
     * COIN is the purchase data the store returns; PAY_COIN is the request the game passes to pay,
     * with its payload and product.
     */
    private static final String COIN = "{\"orderId\":\"GPA.1\",\"productId\":\"coin\"}";
    private static final String PAY_COIN = "{\"payload\":\"p1\",\"sku\":\"coin\"}";

    @Before
    public void initStore() {
        GooglePayment.init("key", "coin,gem");
        idle();
        ShadowLog.clear();
    }

    private static Intent paid(String purchase) {
        return new Intent().putExtra(RESPONSE_INAPP_PURCHASE_DATA, purchase).putExtra(RESPONSE_INAPP_SIGNATURE, "sig");
    }

    private void payAnswered(int resultCode, Intent data) {
        GooglePayment.pay(PAY_COIN);
        answer(resultCode, data);
    }

    @Test
    public void chosenPaymentIsTold() {
        // selectPay returns 1 once the dialog is shown, listing display names; picking the second
        // item records its name, card, and sends one selected event.
        assertEquals(1, Payment.selectPay("[{\"name\":\"google\",\"display\":\"Google Play\"},{\"name\":\"card\",\"display\":\"Card\"}]", "Pay with"));
        idle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Card", dialog.getItems()[1]);
        dialog.clickOnItem(1);
        assertEquals("card", Payment.getLastSelectPay());
        assertEquals(List.of("EVT_PAYMENT_SELECTED"), events());
    }

    @Test
    public void badChoiceDataIsRefused_ANamelessChoiceIsCancel() {
        // Input that is not JSON, or an entry without display, is refused with 0; an entry without
        // name is shown but reads back as Cancel when picked.
        assertEquals(0, Payment.selectPay("not json", "Pay with"));
        assertEquals(0, Payment.selectPay("[{\"name\":\"google\"}]", "Pay with"));
        assertEquals(1, Payment.selectPay("[{\"display\":\"Nameless\"}]", "Pay with"));
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Cancel", Payment.getLastSelectPay());
    }

    @Test
    public void paidPurchaseIsConsumedThenReceipted() throws Exception {
        GooglePayment.pay(PAY_COIN);
        Intent buy = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The buy request names the product taken from PAY_COIN's sku.
        assertEquals("coin", buy.getStringExtra("sku"));
        answer(Activity.RESULT_OK, paid(COIN));
        assertEquals(List.of("EVT_PAYMENT_SUCCESS"), events());
        // The receipt is JSON holding the raw purchase data under data and the signature under
        // sign.
        JSONObject receipt = new JSONObject(GooglePayment.getLastReceipt());
        assertEquals(COIN, receipt.getString("data"));
        assertEquals("sig", receipt.getString("sign"));
        assertEquals(Payment.PAYMENT_ERROR_NONE, GooglePayment.getLastError());
    }

    @Test
    public void userCancelIsNoFailure_OtherAnswersFail() {
        // A user cancel sends the cancelled event but leaves the error at none; any other result
        // code, or OK without data, is a failure and leaves no receipt.
        payAnswered(Activity.RESULT_CANCELED, null);
        assertEquals(Payment.PAYMENT_ERROR_NONE, GooglePayment.getLastError());
        payAnswered(Activity.RESULT_FIRST_USER, null);
        assertEquals(Payment.PAYMENT_ERROR_COMMON, GooglePayment.getLastError());
        payAnswered(Activity.RESULT_OK, null);
        assertNull(GooglePayment.getLastReceipt());
        assertEquals(List.of("EVT_PAYMENT_CANCELLED", "EVT_PAYMENT_FAILURE", "EVT_PAYMENT_FAILURE"), events());
    }

    @Test
    public void oneRunningPaymentAtATime_BadInformationFails() {
        GooglePayment.pay(PAY_COIN);
        // A second pay while one is pending fails with the processing error without disturbing the
        // first, which still succeeds. An empty request is an invalid product and a missing
        // payload a common error, and the final cancel shows that a new payment can start.
        GooglePayment.pay(PAY_COIN);
        assertEquals(Payment.PAYMENT_ERROR_PROCESSING, GooglePayment.getLastError());
        answer(Activity.RESULT_OK, paid(COIN));
        GooglePayment.pay("");
        assertEquals(Payment.PAYMENT_ERROR_INVALID_PRODUCT, GooglePayment.getLastError());
        GooglePayment.pay("{\"sku\":\"coin\"}");
        assertEquals(Payment.PAYMENT_ERROR_COMMON, GooglePayment.getLastError());
        payAnswered(Activity.RESULT_CANCELED, null);
        assertEquals(List.of("EVT_PAYMENT_FAILURE", "EVT_PAYMENT_SUCCESS", "EVT_PAYMENT_FAILURE",
                "EVT_PAYMENT_FAILURE", "EVT_PAYMENT_CANCELLED"), events());
    }

    @Test
    public void ownedPurchasesAreConsumedAtInit() {
        // A separate helper buys gem with request code 7 and leaves it owned; init should then
        // consume it, so a fresh inventory query finds no gem purchase.
        IabHelper store = new IabHelper(activity, "key");
        store.launchPurchaseFlow(activity, "gem", 7, (result, purchase) -> { }, "");
        store.handleActivityResult(7, Activity.RESULT_OK, paid("{\"orderId\":\"GPA.2\",\"productId\":\"gem\"}"));
        GooglePayment.init("key", "coin,gem");
        idle();
        // A one-element array lets the callback hand back the inventory.
        Inventory[] inventory = new Inventory[1];
        store.queryInventoryAsync(true, (result, answer) -> inventory[0] = answer);
        idle();
        assertNull(inventory[0].getPurchase("gem"));
    }
}
