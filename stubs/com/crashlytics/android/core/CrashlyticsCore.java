/*
 * Stand-in for Crashlytics/Fabric (discontinued): not the real library. It only takes the
 * start-up call; no crash reports are collected or sent.
 */
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

    private CrashlyticsCore() {
    }

    public static class Builder {
        public Builder disabled(boolean isDisabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
