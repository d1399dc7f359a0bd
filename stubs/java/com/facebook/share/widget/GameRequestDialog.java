/*
 * Stand-in for the Facebook SDK, a sign-in and sharing service that is not rebuilt here. show
 * starts Facebook's game request screen for result; its answer, with the recipients, reaches the
 * registered callback through the CallbackManager.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog {
    public static final class Result {
        private final List<String> requestRecipients;

        public Result(List<String> requestRecipients) {
            this.requestRecipients = requestRecipients;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.GAME_REQUEST_REQUEST_CODE, callback);
    }

    public void show(GameRequestContent content) {
        activity.startActivityForResult(new Intent("com.facebook.GAME_REQUEST"), CallbackManagerImpl.GAME_REQUEST_REQUEST_CODE);
    }
}
