/*
 * Stand-in for the Google Mobile Ads SDK: not the real library; ads never fill.
 * Only the classes and members this app calls are here.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A banner ad view; it stays empty.
 */
public final class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }
}
