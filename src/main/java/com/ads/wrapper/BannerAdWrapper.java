package com.ads.wrapper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import d.c.b.i;
import d.c.b.m;
import d.c.b.r;
import d.f.g;

public final class BannerAdWrapper implements AdWrapper {

    /**
     * Index 0 holds the ad view and index 1 the container. Each getter and setter must use its
     * matching index.
     */
    private static final g[] propertyRefs = {(g) r.a(new m(r.a(BannerAdWrapper.class), "mAdView", "getMAdView()Lcom/google/android/gms/ads/AdView;")), (g) r.a(new m(r.a(BannerAdWrapper.class), "mAdContainer", "getMAdContainer()Landroid/view/ViewGroup;"))};
    private final AdSize adSize;
    private final String adUnitId;
    private final String[] testDevices;
    private final AdListener adListener;
    private final d.d.c_2 adViewRef;
    private final d.d.c_2 adContainerRef;

    public final AdListener getAdListener() {
        return this.adListener;
    }

    public BannerAdWrapper(AdSize adSize, String adMobID, String[] testDevices, AdListener adListener) {
        i.b(adSize, "adSize");
        i.b(adMobID, "adMobID");
        this.adSize = adSize;
        this.adUnitId = adMobID;
        this.testDevices = testDevices;
        this.adListener = adListener;
        this.adViewRef = d.d.a_2.a.a();
        this.adContainerRef = d.d.a_2.a.a();
    }

    private final void setAdContainer(ViewGroup container) {
        this.adContainerRef.a(this, propertyRefs[1], container);
    }

    /**
     * AdRequest.a is always added first. A null array adds nothing more.
     */
    private final void applyTestDevices(AdRequest.Builder builder) {
        builder.b(AdRequest.a);
        if(this.testDevices != null) {
            String[] devices = this.testDevices;
            int count = devices.length;

            for(int index = 0; index < count; ++index) {
                String device = devices[index];
                builder.b(device);
            }
        }

    }

    private final void setAdView(AdView adView) {
        this.adViewRef.a(this, propertyRefs[0], adView);
    }

    private final AdView getAdView() {
        return (AdView)this.adViewRef.a(this, propertyRefs[0]);
    }

    private final ViewGroup getAdContainer() {
        return (ViewGroup)this.adContainerRef.a(this, propertyRefs[1]);
    }

    /**
     * Uses the view created in showAd, so showAd must run first.
     */
    @Override
    public void loadAd() {
        AdRequest.Builder adRequest = new AdRequest.Builder();
        this.applyTestDevices(adRequest);
        this.getAdView().loadAd(adRequest.a());
    }

    @Override
    public void showAd(Activity activity, ViewGroup container) {
        // Does nothing if the container or activity is null or the activity is finishing. Any
        // earlier view and container stay in place.
        if(container != null && activity != null?!activity.isFinishing():false) {
            this.setAdContainer(container);
            AdView adView = new AdView((Context)activity);
            this.setAdView(adView);
            this.getAdView().setBackgroundColor(0);
            this.getAdView().setAdSize(this.adSize);
            this.getAdView().setAdUnitId(this.adUnitId);
            // Only these two events reach adListener, and only when it is not null.
            this.getAdView().setAdListener(new AdListener() {
                @Override
                public void a() {
                    AdListener listener = BannerAdWrapper.this.getAdListener();
                    if(listener != null) {
                        listener.a();
                    }

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    AdListener listener = BannerAdWrapper.this.getAdListener();
                    if(listener != null) {
                        listener.onAdFailedToLoad(errorCode);
                    }

                }
            });
            // The container must already have layout params. They only grow to fit the ad. For
            // example, a height of 40 against an ad height of 50 becomes 50, while 100 stays 100.
            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
            int width = this.adSize.b((Context)activity);
            int height = this.adSize.a((Context)activity);
            if(layoutParams.height < height) {
                layoutParams.height = height;
            }

            if(layoutParams.width < width) {
                layoutParams.width = width;
            }

            // Leaves the ad view as the container's only child.
            container.removeAllViews();
            container.addView((View)this.getAdView());
            // 0 is View.VISIBLE.
            if(container.getVisibility() != 0) {
                container.setVisibility(0);
            }

        }
    }

    @Override
    public void resume() {
        this.getAdView().b();
    }

    @Override
    public void pause() {
        this.getAdView().a();
    }

    @Override
    public void destroy() {
        // Detaching the listener first stops any further events from reaching adListener.
        this.getAdView().setAdListener((AdListener)null);
        this.getAdView().c();
    }

    @Override
    public void clearContainer() {
        // Removes the view from the container without destroying it; destroy is a separate call.
        this.getAdContainer().removeAllViews();
    }
}
