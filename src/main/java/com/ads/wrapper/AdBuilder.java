/*
 * Collects an ad unit id, size, ad type and optional test device ids, then build() turns them into
 * a BannerAdWrapper or NativeAdWrapper that the caller holds as an AdWrapper. Setters return the
 * builder itself so calls can be chained before build(). Each build() call makes a new wrapper
 * from the current values.
 */
package com.ads.wrapper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class AdBuilder {
    private final String adUnitId;
    private final AdSize adSize;
    private AdType adType;
    private String[] testDevices;
    private AdListener adListener;

    public AdBuilder(String mAdMobUnitID, AdSize mAdSize) {
        Intrinsics.checkParameterIsNotNull(mAdMobUnitID, "mAdMobUnitID");
        Intrinsics.checkParameterIsNotNull(mAdSize, "mAdSize");
        this.adUnitId = mAdMobUnitID;
        this.adSize = mAdSize;
        // Banner is the default, so build() without setAdType yields a BannerAdWrapper.
        this.adType = AdType.BannerAd;
    }

    public final AdBuilder setAdType(AdType adType) {
        Intrinsics.checkParameterIsNotNull(adType, "adType");
        this.adType = adType;
        return this;
    }

    public final AdBuilder setTestDevices(String[] adTestDevices) {
        Intrinsics.checkParameterIsNotNull(adTestDevices, "adTestDevices");
        testDevices = adTestDevices;
        return this;
    }

    public final AdWrapper build() {
        AdWrapper ad;
        switch (adType) {
            case BannerAd:
                ad = new BannerAdWrapper(adSize, adUnitId, testDevices, adListener);
                break;
            case NativeAd:
                ad = new NativeAdWrapper(adSize, adUnitId, testDevices, adListener);
                break;
            default:
                // Any adType other than BannerAd or NativeAd ends here with an exception instead
                // of a wrapper.
                throw new NoWhenBranchMatchedException();
        }

        return ad;
    }
}
