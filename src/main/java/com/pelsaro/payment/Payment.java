/*
 * Holds the payment state and event reporting that store subclasses build on, plus a static dialog
 * for choosing a payment method. doPay blocks a new payment while curProductInfo marks one as
 * pending; the sendEvent methods clear that mark, set lastError and lastReceipt, then notify the
 * game through GameEvent. The game reads the outcome afterwards from these fields.
 */
package com.pelsaro.payment;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelsaro.game.GameEvent;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 支付类
public class Payment {
	// 上次选择的支付方式
	private static String lastSelectPay = null;
	// 支付方式选择 data为json数组的字符串格式，如[{"name":"payName", "display":"微信支付"}, ...] 
	public static int selectPay(final String data, final String info)
	{
		try { 
			// The display texts become dialog rows in array order, so the tapped position indexes
			// back into the same array to get its name.
			final JSONArray array = new JSONArray(data);
			String items[] = new String[array.length()];
			for (int i = 0; i < array.length(); ++i)
			{
				JSONObject obj = array.getJSONObject(i);
				items[i] = obj.getString("display");
			}
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.activity)
	    	.setTitle(info)
	    	.setItems(items, new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The name is stored before the event is sent, so getLastSelectPay is
                        // ready when the game handles it; a lookup error stores "Cancel" instead.
                        lastSelectPay = array.getJSONObject(which).getString("name");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        lastSelectPay = "Cancel";
                    }
                    GameEvent.send("EVT_PAYMENT_SELECTED");
	    	    }
	    	});
	    	// Back cannot dismiss the dialog, so a row must be chosen and the event is always
	    	// sent.
	    	builder.setCancelable(false);
	    	
	    	AppActivity.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					builder.show();
				}
	    	});
	    	// 1 means the dialog was queued and 0 that data could not be read; the choice itself
	    	// arrives later as an event.
	    	return 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public static String getLastSelectPay()
	{
		return lastSelectPay;
	}
		
	// 支付操作成功
	public static final int PAYMENT_ERROR_NONE = 0;
	// 支付操作一般错误
	public static final int PAYMENT_ERROR_COMMON = 1;
	// 支付操作已经进入支付流程
	public static final int PAYMENT_ERROR_PROCESSING = 2;
	// 是个无效的产品
	public static final int PAYMENT_ERROR_INVALID_PRODUCT = 3;
	// 支付操作自定义错误
	public static final int PAYMENT_ERROR_CUSTOM = 100;

	// 当前支付信息
	public String curProductInfo;

	// 上次支付错误
	public Integer  lastError;
	// 上次支付回执
	public String lastReceipt;
	
	// 真正支付
	public boolean doPay(String information)
	{
		// 如果处于支付中 则返回
		if (curProductInfo != null && curProductInfo.length() > 0) {
			// A pending payment blocks new ones until a cancel, a success or another kind of
			// failure clears curProductInfo.
			sendEventFailure(PAYMENT_ERROR_PROCESSING);
			return false;
		}
		
		if (information == null || information.length() == 0) {
			sendEventFailure(PAYMENT_ERROR_INVALID_PRODUCT);
			return false;
		}
		
		// Marks the payment as pending and clears the old receipt, so the receipt read after the
		// next event is this payment's.
		curProductInfo = information;
		lastReceipt = null;
		return true;
	}	
	
	// 支付操作取消
	public void sendEventCancel() {
    	curProductInfo = null;
    	lastError = PAYMENT_ERROR_NONE;
    	GameEvent.send("EVT_PAYMENT_CANCELLED");		
	}	
	// 支付操作成功 receipt为回执
	public void sendEventSuccess(String receipt) {
    	curProductInfo = null;
    	lastReceipt = receipt;
    	lastError = PAYMENT_ERROR_NONE;
    	GameEvent.send("EVT_PAYMENT_SUCCESS");
	}
	// 支付操作失败
	public void sendEventFailure() {
		sendEventFailure(PAYMENT_ERROR_COMMON);	
	}
	// 支付操作失败 error为自定游戏错误
	public void sendEventFailure(int error) {
		lastError = error;
		// A processing failure leaves curProductInfo set, so the rejected call does not unmark the
		// payment still running.
		if (error != PAYMENT_ERROR_PROCESSING) {
			curProductInfo = null;
		}
		GameEvent.send("EVT_PAYMENT_FAILURE");		
	}
		
}
