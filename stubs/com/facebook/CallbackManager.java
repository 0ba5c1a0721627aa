package com.facebook;

/**
 * Stand-in for the Facebook SDK's CallbackManager: a token that login callbacks are registered on.
 */
public interface CallbackManager {

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
