/*
 * Stand-in for the Google Mobile Ads SDK: not the real library; ads never fill.
 * Only the classes and members this app calls are here.
 */
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An ad request: only its test devices are kept.
 */
public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Set<String> testDevices;

    private AdRequest(Builder builder) {
        testDevices = Collections.unmodifiableSet(new LinkedHashSet<>(builder.testDevices));
    }

    public Set<String> getTestDevices() {
        return testDevices;
    }

    public static final class Builder {
        private final Set<String> testDevices = new LinkedHashSet<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
