/*
 * Stand-in for the Facebook SDK: not the real library. It keeps the SDK start-up and hands a
 * shared video to the Facebook app by intent when that app is installed.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
        }
    }

    public static Context getApplicationContext() {
        if (applicationContext == null) {
            throw new FacebookException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
        return applicationContext;
    }
}
