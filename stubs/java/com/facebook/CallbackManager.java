/*
 * Stand-in for the Facebook SDK, a sign-in and sharing service that is not rebuilt here: what
 * hands the answers of Facebook's screens, from onActivityResult, to the callbacks registered for
 * them.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
