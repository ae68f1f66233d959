/*
 * Checks ads through com.ads.wrapper: MainActivity places one full-width banner AdView in R.id.da
 * and removes it on destroy, SaveActivity places a NativeExpressAdView there, and BannerAdWrapper
 * sizes its container and stops reporting after destroy. Heard is put in front of a wrapper's
 * listener to count failed loads; every load here answers with no fill on the main looper, so each
 * test idles the looper before checking. The last test shows MobileAds is set up with the app id
 * only on the first launch in a process.
 */
package com.quaretix.video.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ads.wrapper.BannerAdWrapper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.quaretix.video.R;
import com.quaretix.video.app.config.AdConfig;
import com.quaretix.video.app.ui.home.MainActivity;
import com.quaretix.video.app.ui.save.SaveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Ads on the screens that hold R.id.da, through com.ads.wrapper on the Mobile Ads stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdWrapperTest {

    /** Records the errors it hears and passes every call on to the listener it wraps. */
    private static final class Heard extends AdListener {
        /**
         * One entry per failed-load callback, so its size counts deliveries.
         */
        final List<Integer> errors = new ArrayList<>();
        /**
         * May be null, as in the wrapper test; only onAdFailedToLoad is passed on, other callbacks
         * keep the AdListener defaults.
         */
        final AdListener next;

        Heard(AdListener next) {
            this.next = next;
        }

        @Override public void onAdFailedToLoad(int errorCode) {
            errors.add(errorCode);
            if (next != null) {
                next.onAdFailedToLoad(errorCode);
            }
        }
    }

    @Test
    public void homeShowsAndLoadsABannerAndDropsItOnDestroy() {
        // Stopped before resume so the listener can be swapped before the main looper runs the
        // answer.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null);
        ViewGroup container = (ViewGroup) controller.get().findViewById(R.id.da);
        assertEquals(1, container.getChildCount());
        AdView ad = (AdView) container.getChildAt(0);
        assertEquals(AdConfig.AdIds.getBannerAdUnitId(), ad.getAdUnitId());
        assertTrue(ad.getAdSize().isFullWidth());
        assertEquals(View.VISIBLE, container.getVisibility());
        // The container must be at least as tall as the banner in pixels.
        assertTrue(container.getLayoutParams().height >= ad.getAdSize().getHeightInPixels(controller.get()));

        // The load was requested: its answer (no fill) is still on its way to the wrapper's listener.
        Heard heard = new Heard(ad.getAdListener());
        // The wrapper had set its own listener, which Heard keeps informed.
        assertNotNull(heard.next);
        ad.setAdListener(heard);
        controller.resume().visible();
        // Runs the queued answer; exactly one error means exactly one load.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(AdRequest.ERROR_CODE_NO_FILL), heard.errors);

        controller.pause().stop().destroy();
        // Destroy removes the AdView from the container and clears its listener.
        assertEquals(0, container.getChildCount());
        assertNull(ad.getAdListener());
    }

    @Test
    public void bannerWrapperPassesAFailedLoadToItsListenerUntilDestroyed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
        // GONE and 10 px tall, so the checks below show that showAd made it visible and set its
        // height to the banner's pixel height.
        container.setVisibility(View.GONE);
        Heard heard = new Heard(null);
        BannerAdWrapper wrapper = new BannerAdWrapper(AdSize.BANNER, "unit", null, heard);
        wrapper.showAd(activity, container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(AdSize.BANNER.getHeightInPixels(activity), container.getLayoutParams().height);

        wrapper.loadAd();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(AdRequest.ERROR_CODE_NO_FILL), heard.errors);

        // After destroy, a load still on its way reaches nobody.
        wrapper.loadAd();
        wrapper.destroy();
        ShadowLooper.idleMainLooper();
        // Still one: the second load's answer was dropped.
        assertEquals(1, heard.errors.size());
    }

    @Test
    public void saveScreenBuildsANativeAd() {
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class).setup().get();
        ViewGroup container = (ViewGroup) save.findViewById(R.id.da);
        assertEquals(1, container.getChildCount());
        NativeExpressAdView ad = (NativeExpressAdView) container.getChildAt(0);
        assertEquals(AdConfig.AdIds.getNativeId(), ad.getAdUnitId());
    }

    @Test
    public void mobileAdsIsInitialisedOncePerProcess() {
        // The first launch initialises with the app id.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(AdConfig.AdIds.getAppId(), MobileAds.getApplicationCode());
        // Re-initialising with another code and launching again leaves that code in place, so the
        // app does not initialise a second time in this process.
        MobileAds.initialize(RuntimeEnvironment.getApplication(), "marker");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("marker", MobileAds.getApplicationCode());
    }
}
