/*
 * Stand-in for the Facebook SDK, a sign-in and sharing service that is not rebuilt here. Login,
 * share and game requests start Facebook's screen for result, each with its own request code. The
 * answer that comes back through onActivityResult goes to the FacebookCallback registered for that
 * code: an "error" in the data gives onError, RESULT_OK onSuccess with the result that the data
 * holds, anything else onCancel.
 */
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public class CallbackManagerImpl implements CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 0xFB01;
    public static final int SHARE_REQUEST_CODE = 0xFB02;
    public static final int GAME_REQUEST_REQUEST_CODE = 0xFB03;
    // what Facebook's screens answer in the result's data
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_EXPIRES = "expires";
    public static final String EXTRA_GRANTED_PERMISSIONS = "granted_permissions";
    public static final String EXTRA_REQUEST_RECIPIENTS = "request_recipients";

    private final SparseArray<FacebookCallback> callbacks = new SparseArray<>();

    public void registerCallback(int requestCode, FacebookCallback<?> callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        String error = (data == null ? null : data.getStringExtra(EXTRA_ERROR));
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(resultOf(requestCode, data));
        } else {
            callback.onCancel();
        }
        return true;
    }

    private static Object resultOf(int requestCode, Intent data) {
        switch (requestCode) {
        case LOGIN_REQUEST_CODE:
            AccessToken token = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN), new Date(data.getLongExtra(EXTRA_EXPIRES, 0)));
            return new LoginResult(token, new HashSet<>(data.getStringArrayListExtra(EXTRA_GRANTED_PERMISSIONS)));
        case GAME_REQUEST_REQUEST_CODE:
            ArrayList<String> recipients = data.getStringArrayListExtra(EXTRA_REQUEST_RECIPIENTS);
            return new GameRequestDialog.Result(recipients == null ? new ArrayList<String>() : recipients);
        default:
            return new Sharer.Result();
        }
    }
}
