/*
 * Stand-in for the Facebook SDK, a sign-in and sharing service that is not rebuilt here.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
