/*
 * Shows a NativeExpressAdView inside a caller's container and forwards its load results to an
 * optional listener. showAd builds the view, keeps it and the container in not-null delegates,
 * enlarges the container if needed and attaches the view. loadAd, resume, pause, destroy and
 * clearContainer read those delegates back, and a delegate read before it is set throws
 * IllegalStateException. showAd therefore has to run to completion first, and each later call uses
 * the view from the latest showAd.
 */
package com.ads.wrapper;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public final class NativeAdWrapper implements AdWrapper {

    /**
     * Descriptors passed to the delegates: index 0 belongs to the native ad view and index 1 to
     * the container, and getter and setter for one value must share the index.
     */
    private static final KProperty[] propertyRefs = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(NativeAdWrapper.class), "mNativeAd", "getMNativeAd()Lcom/google/android/gms/ads/NativeExpressAdView;")), Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(NativeAdWrapper.class), "mAdContainer", "getMAdContainer()Landroid/view/ViewGroup;"))};
    private final AdSize adSize;
    private final String adUnitId;
    private final String[] testDevices;
    private final AdListener adListener;
    private final ReadWriteProperty<Object, Object> nativeAdRef;
    private final ReadWriteProperty<Object, Object> adContainerRef;

    public final AdListener getAdListener() {
        return this.adListener;
    }

    public NativeAdWrapper(AdSize adSize, String adMobID, String[] testDevices, AdListener adListener) {
        Intrinsics.checkParameterIsNotNull(adSize, "adSize");
        Intrinsics.checkParameterIsNotNull(adMobID, "adMobID");
        this.adSize = adSize;
        this.adUnitId = adMobID;
        this.testDevices = testDevices;
        this.adListener = adListener;
        this.nativeAdRef = Delegates.INSTANCE.notNull();
        this.adContainerRef = Delegates.INSTANCE.notNull();
    }

    private final void setAdContainer(ViewGroup container) {
        this.adContainerRef.setValue(this, propertyRefs[1], container);
    }

    /**
     * AdRequest.DEVICE_ID_EMULATOR is always added before the caller's devices. A null array
     * leaves it as the only test device.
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

    private final void setNativeAd(NativeExpressAdView nativeAd) {
        this.nativeAdRef.setValue(this, propertyRefs[0], nativeAd);
    }

    private final NativeExpressAdView getNativeAd() {
        return (NativeExpressAdView)this.nativeAdRef.getValue(this, propertyRefs[0]);
    }

    private final ViewGroup getAdContainer() {
        return (ViewGroup)this.adContainerRef.getValue(this, propertyRefs[1]);
    }

    @Override
    public void loadAd() {
        // Each call builds a new request and applies the test devices to it again.
        AdRequest.Builder adRequest = new AdRequest.Builder();
        this.applyTestDevices(adRequest);
        this.getNativeAd().loadAd(adRequest.build());
    }

    @Override
    public void showAd(Activity activity, ViewGroup container) {
        // Evaluated as (container != null && activity != null) ? !activity.isFinishing() : false,
        // so a null container or activity, or a finishing activity, leaves the wrapper untouched.
        if(container != null && activity != null?!activity.isFinishing():false) {
            this.setAdContainer(container);
            NativeExpressAdView nativeAd = new NativeExpressAdView(activity);
            this.setNativeAd(nativeAd);
            this.getNativeAd().setBackgroundColor(Color.TRANSPARENT);
            this.getNativeAd().setAdSize(this.adSize);
            this.getNativeAd().setAdUnitId(this.adUnitId);
            // Only the loaded and failed events are relayed. The caller's listener may be null and
            // is checked each time an event fires.
            this.getNativeAd().setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    AdListener listener = NativeAdWrapper.this.getAdListener();
                    if(listener != null) {
                        listener.onAdLoaded();
                    }

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    AdListener listener = NativeAdWrapper.this.getAdListener();
                    if(listener != null) {
                        listener.onAdFailedToLoad(errorCode);
                    }

                }
            });
            // Throws if the container has no layout params yet; the params object is edited
            // directly.
            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
            int width = this.adSize.getWidthInPixels(activity);
            int height = this.adSize.getHeightInPixels(activity);
            // A size is raised only when it is smaller than the ad: a 300 px wide container with a
            // 360 px ad becomes 360 px, while a 400 px one keeps its width. Negative MATCH_PARENT
            // and WRAP_CONTENT values always fall below the ad size and become fixed pixels.
            if(layoutParams.height < height) {
                layoutParams.height = height;
            }

            if(layoutParams.width < width) {
                layoutParams.width = width;
            }

            // Clears whatever the container held, including a native view from an earlier showAd,
            // so only this ad is shown.
            container.removeAllViews();
            container.addView(this.getNativeAd());
            if(container.getVisibility() != View.VISIBLE) {
                container.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void resume() {
        // Like pause and destroy, this reads the delegate, so it fails if showAd never completed.
        this.getNativeAd().resume();
    }

    @Override
    public void pause() {
        this.getNativeAd().pause();
    }

    @Override
    public void destroy() {
        // The listener is cleared before destroy() so no events reach adListener afterwards.
        this.getNativeAd().setAdListener(null);
        this.getNativeAd().destroy();
    }

    @Override
    public void clearContainer() {
        // Removes views from the container only; the native ad view stays alive until destroy().
        this.getAdContainer().removeAllViews();
    }

}
