/*
 * Stand-in for Crashlytics/Fabric (discontinued): not the real library. It only takes the
 * start-up call; no crash reports are collected or sent.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static volatile Fabric singleton;

    private Fabric() {
    }

    /**
     * Starts once; later calls return the same instance, as the real SDK does.
     */
    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    singleton = new Fabric();
                }
            }
        }
        return singleton;
    }
}
