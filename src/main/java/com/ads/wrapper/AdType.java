package com.ads.wrapper;

/**
 * The kinds of ad AdBuilder can make.
 */
public enum AdType {
    BannerAd,
    NativeAd
}
