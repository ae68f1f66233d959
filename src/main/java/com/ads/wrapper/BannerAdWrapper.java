/*
 * Shows a banner AdView inside a caller's container and forwards its load results to an optional
 * listener. showAd creates the view, stores it and the container in not-null delegates, sizes the
 * container and attaches the view; loadAd, resume, pause, destroy and clearContainer all read
 * those delegates back. A delegate throws IllegalStateException when read before it is set, so
 * showAd must succeed before any other method is called. Every later call acts on the view from
 * the most recent showAd.
 */
package com.ads.wrapper;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public final class BannerAdWrapper implements AdWrapper {

    /**
     * Property descriptors handed to the delegates: index 0 goes with the ad view and index 1 with
     * the container, and each getter and setter must use the same index.
     */
    private static final KProperty[] propertyRefs = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(BannerAdWrapper.class), "mAdView", "getMAdView()Lcom/google/android/gms/ads/AdView;")), Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(BannerAdWrapper.class), "mAdContainer", "getMAdContainer()Landroid/view/ViewGroup;"))};
    private final AdSize adSize;
    private final String adUnitId;
    private final String[] testDevices;
    private final AdListener adListener;
    private final ReadWriteProperty<Object, Object> adViewRef;
    private final ReadWriteProperty<Object, Object> adContainerRef;

    public final AdListener getAdListener() {
        return this.adListener;
    }

    public BannerAdWrapper(AdSize adSize, String adMobID, String[] testDevices, AdListener adListener) {
        Intrinsics.checkParameterIsNotNull(adSize, "adSize");
        Intrinsics.checkParameterIsNotNull(adMobID, "adMobID");
        this.adSize = adSize;
        this.adUnitId = adMobID;
        this.testDevices = testDevices;
        this.adListener = adListener;
        this.adViewRef = Delegates.INSTANCE.notNull();
        this.adContainerRef = Delegates.INSTANCE.notNull();
    }

    private final void setAdContainer(ViewGroup container) {
        this.adContainerRef.setValue(this, propertyRefs[1], container);
    }

    /**
     * AdRequest.DEVICE_ID_EMULATOR is always added first. A null array adds nothing more.
     */
    private final void applyTestDevices(AdRequest.Builder builder) {
        builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        if(this.testDevices != null) {
            String[] devices = this.testDevices;
            int count = devices.length;

            for(int index = 0; index < count; ++index) {
                String device = devices[index];
                builder.addTestDevice(device);
            }
        }

    }

    private final void setAdView(AdView adView) {
        this.adViewRef.setValue(this, propertyRefs[0], adView);
    }

    private final AdView getAdView() {
        return (AdView)this.adViewRef.getValue(this, propertyRefs[0]);
    }

    private final ViewGroup getAdContainer() {
        return (ViewGroup)this.adContainerRef.getValue(this, propertyRefs[1]);
    }

    @Override
    public void loadAd() {
        // A fresh request is built on each call, so the test devices are applied again every time.
        AdRequest.Builder adRequest = new AdRequest.Builder();
        this.applyTestDevices(adRequest);
        this.getAdView().loadAd(adRequest.build());
    }

    @Override
    public void showAd(Activity activity, ViewGroup container) {
        // Parsed as (container != null && activity != null) ? !activity.isFinishing() : false, so
        // a null argument or a finishing activity makes showAd return without creating a view.
        if(container != null && activity != null?!activity.isFinishing():false) {
            this.setAdContainer(container);
            AdView adView = new AdView(activity);
            this.setAdView(adView);
            this.getAdView().setBackgroundColor(Color.TRANSPARENT);
            this.getAdView().setAdSize(this.adSize);
            this.getAdView().setAdUnitId(this.adUnitId);
            // Only load success and failure are passed on, and the caller's listener is checked
            // for null when each event arrives because it is optional.
            this.getAdView().setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    AdListener listener = BannerAdWrapper.this.getAdListener();
                    if(listener != null) {
                        listener.onAdLoaded();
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
            // The container must already have layout params; they are changed in place.
            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
            int width = this.adSize.getWidthInPixels(activity);
            int height = this.adSize.getHeightInPixels(activity);
            // Dimensions only grow: a 100 px tall container with a 150 px ad becomes 150 px, while
            // a 200 px one stays. MATCH_PARENT (-1) and WRAP_CONTENT (-2) are below any ad size,
            // so they are replaced by fixed pixels.
            if(layoutParams.height < height) {
                layoutParams.height = height;
            }

            if(layoutParams.width < width) {
                layoutParams.width = width;
            }

            // Earlier children, including a view from a previous showAd, are removed so the
            // container holds only this ad.
            container.removeAllViews();
            container.addView(this.getAdView());
            if(container.getVisibility() != View.VISIBLE) {
                container.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void resume() {
        this.getAdView().resume();
    }

    @Override
    public void pause() {
        this.getAdView().pause();
    }

    @Override
    public void destroy() {
        // Detaching the listener first keeps any late callback from reaching the caller after
        // destruction.
        this.getAdView().setAdListener(null);
        this.getAdView().destroy();
    }

    @Override
    public void clearContainer() {
        // Only detaches views from the container; the ad view itself is not destroyed here.
        this.getAdContainer().removeAllViews();
    }
}
