/*
 * Stand-in for the Facebook SDK, a sign-in and sharing service that is not rebuilt here: the
 * access token that a login gives, and the current one.
 */
package com.facebook;

import java.util.Date;

public class AccessToken {
    private static AccessToken currentAccessToken = null;
    private final String token;
    private final Date expires;

    public AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
