/*
 * Stand-in for Crashlytics/Fabric (discontinued): not the real library. It only takes the
 * start-up call; no crash reports are collected or sent.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private Crashlytics() {
    }

    public static class Builder {
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
