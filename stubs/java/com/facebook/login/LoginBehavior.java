/*
 * Stand-in for the Facebook SDK, a sign-in and sharing service that is not rebuilt here.
 */
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
