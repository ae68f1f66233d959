/*
 * Stand-in for the Google Mobile Ads SDK: not the real library; ads never fill.
 * Only the classes and members this app calls are here.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * SDK start-up; the stand-in only remembers the application id it was given.
 */
public final class MobileAds {

    private static volatile String applicationCode;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        MobileAds.applicationCode = applicationCode;
    }

    public static String getApplicationCode() {
        return applicationCode;
    }
}
