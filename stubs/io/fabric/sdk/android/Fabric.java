/*
 * Stand-in for Crashlytics/Fabric (discontinued): not the real library. It only takes the
 * start-up call; no crash reports are collected or sent.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static volatile Fabric singleton;

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = Collections.unmodifiableList(Arrays.asList(kits));
    }

    /**
     * Keeps the first set of kits it is given, as the real SDK does.
     */
    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    singleton = new Fabric(context.getApplicationContext(), kits);
                }
            }
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    public List<Kit> getKits() {
        return kits;
    }

    public Context getContext() {
        return context;
    }
}
