/*
 * Stand-in for the Facebook SDK, a sign-in and sharing service that is not rebuilt here.
 */
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}
