/*
 * Stand-in for the Google Mobile Ads SDK: not the real library; ads never fill.
 * Only the classes and members this app calls are here.
 */
package com.google.android.gms.ads;

/**
 * An ad request: nothing of it is kept, as this stand-in sends no request.
 */
public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
