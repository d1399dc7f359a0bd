/*
 * Stand-in for the Facebook SDK, a sign-in and sharing service that is not rebuilt here.
 */
package com.facebook.share.model;

public final class GameRequestContent {
    public static class Builder {
        public Builder setMessage(String message) {
            return this;
        }

        public Builder setTitle(String title) {
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent();
        }
    }
}
