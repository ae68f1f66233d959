/*
 * Stand-in for the Google Mobile Ads SDK: not the real library; ads never fill.
 * Only the classes and members this app calls are here.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * What AdView and NativeExpressAdView share: size, unit id, listener and a load that never
 * fills.
 */
public abstract class BaseAdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed;

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /**
     * There is no ad server behind this stand-in: the listener hears, on the main thread, that
     * nothing filled the request.
     */
    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (!destroyed && listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
