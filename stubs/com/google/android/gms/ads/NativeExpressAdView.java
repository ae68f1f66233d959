/*
 * Stand-in for the Google Mobile Ads SDK: not the real library; ads never fill.
 * Only the classes and members this app calls are here.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A native express ad view; it stays empty.
 */
public final class NativeExpressAdView extends BaseAdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}
