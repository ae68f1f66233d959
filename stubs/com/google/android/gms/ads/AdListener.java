/*
 * Stand-in for the Google Mobile Ads SDK: not the real library; ads never fill.
 * Only the classes and members this app calls are here.
 */
package com.google.android.gms.ads;

/**
 * Hears what happens to an ad request. With this stand-in a load always ends in
 * onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL).
 */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
