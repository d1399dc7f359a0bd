/*
 * Stand-in for the Facebook SDK, a sign-in and sharing service that is not rebuilt here. show
 * starts Facebook's share screen for result; its answer reaches the registered callback through
 * the CallbackManager.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    public enum Mode {
        NATIVE
    }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.SHARE_REQUEST_CODE, callback);
    }

    public void show(ShareContent content, Mode mode) {
        activity.startActivityForResult(new Intent("com.facebook.SHARE"), CallbackManagerImpl.SHARE_REQUEST_CODE);
    }
}
