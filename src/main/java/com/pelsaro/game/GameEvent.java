/*
 * Holds the event names the game listens for and forwards a name to native code. send posts a task
 * to the GL thread through the activity, and that task hands the name to the native onEvent, so
 * callers on any thread, such as dialog or billing callbacks, reach native code only on that
 * thread.
 */
package com.pelsaro.game;

import org.cocos2dx.javascript.AppActivity;

public class GameEvent {
	// 定义事件
	public static final String KEYBOARD_FRAME_WILL_CHANGE	  			= "EVT_SYSTEM_KEYBOARD_FRAME_WILL_CHANGE";		// 系统键盘将要弹出
	public static final String CONFIRM_BOX_CONFIRM		 				= "EVT_SYS_CONFIRM_BOX_CONFIRM";				// 确定窗口按下确定
	public static final String CONFIRM_BOX_CANCEL		 				= "EVT_SYS_CONFIRM_BOX_CANCEL";					// 确定窗口按下取消	
	
	
	/**
	 * Unlike the three constants above, these names are not final and can be reassigned at run
	 * time.
	 */
	public static String SNS_LOGIN_CANCEL					= "EVT_SNS_LOGIN_CANCEL";
	public static String SNS_LOGIN_FAILED					= "EVT_SNS_LOGIN_FAILED";
	public static String SNS_LOGIN_OK						= "EVT_SNS_LOGIN_SUCCESS";
	public static String SNS_SHARE_OK						= "EVT_SNS_SHARE_OK";
	public static String SNS_SHARE_SUCCESS					= "EVT_SNS_SHARE_SUCCESS";
	public static String SNS_SHARE_FAILED					= "EVT_SNS_SHARE_FAILED";
	public static String SNS_SHARE_CANCEL					= "EVT_SNS_SHARE_CANCEL";
	public static String SNS_INVITE_SUCCESS					= "EVT_SNS_INVITE_SUCCESS";
	public static String SNS_INVITE_FAILED					= "EVT_SNS_INVITE_FAILED";
	public static String SNS_INVITE_CANCEL					= "EVT_SNS_INVITE_CANCEL";
	public static String SNS_REQUEST_SUCCESS				= "EVT_SNS_REQUEST_SUCCESS";
	public static String SNS_REQUEST_FAILED					= "EVT_SNS_REQUEST_FAILED";
	
	public static String IMAGE_PICKER_DONE				    = "IMAGE_PICKER_DONE";
	public static String IMAGE_PICKER_CANCELED			    = "IMAGE_PICKER_CANCELED";
	
	// 发送事件
	public static void send(final String event)
	{
		// Events sent before the activity exists are dropped, not queued, and the caller is not
		// told.
		if (AppActivity.activity != null) {
			AppActivity.activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					onEvent(event);		
				}
			});
		}
	}
	// 分发事件
	private static native void onEvent(String event);
}
