/*
 * Stand-in for the Facebook SDK: not the real library. It keeps the SDK start-up and hands a
 * shared video to the Facebook app by intent when that app is installed.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/**
 * Routes activity results to the callbacks registered for their request codes.
 */
public interface CallbackManager {

    /**
     * @return true when a registered callback handled the result
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
