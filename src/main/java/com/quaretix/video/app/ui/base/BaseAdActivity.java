package com.quaretix.video.app.ui.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.ads.wrapper.AdBuilder;
import com.ads.wrapper.AdType;
import com.ads.wrapper.AdWrapper;
import com.google.android.gms.ads.AdSize;
import com.quaretix.video.R;
import com.quaretix.video.app.config.AdConfig;
import com.quaretix.video.app.config.Analytics;
import com.quaretix.video.app.config.AppConfig;
import com.quaretix.video.app.config.DimenUtils;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Base activity that sets its content view, binds its views with ButterKnife and shows a
 * banner ad in the R.id.da container, passing pause, resume and destroy on to the ad.
 */
public class BaseAdActivity extends RxAppCompatActivity {

  public static final BaseAdActivityCompanion Companion = new BaseAdActivityCompanion(null);

  /**
   * Marker value that getLayoutId returns to mean no content view is set here.
   */
  private static int noLayoutId = Integer.MIN_VALUE;

  private AdWrapper bannerAd;
  private ViewGroup adContainer;

  /**
   * Guards loadAd so that one activity instance requests the ad at most once.
   */
  private boolean adRequested;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Runs before setContentView, so the layout inflates after this setting is applied.
    AppConfig.INSTANCE.applySavedLocale(this);

    int layoutId = getLayoutId();
    // Subclasses that bind manually or return the marker must set their own content view.
    if (!usesManualBinding() && layoutId != Companion.getNoLayoutId()) {
      setContentView(layoutId);
      // ButterKnife
      ButterKnife.bind(this);
    }
  }

  @Override protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // Looked up here, after onCreate has set any content view. With no R.id.da container or an
    // empty ad unit id, no ad is created.
    adContainer = ButterKnife.findById(this, R.id.da);

    if (adContainer != null && !TextUtils.isEmpty(getAdUnitId())) {
      bannerAd = createBannerAd();
      bannerAd.showAd(this, adContainer);
      loadAd();
    }
  }

  @Override protected void onResume() {
    super.onResume();
    if (bannerAd != null) {
      bannerAd.resume();
    }
  }

  @Override protected void onPause() {
    // The ad is called before super.onPause, and in onDestroy before super.onDestroy.
    if (bannerAd != null) {
      bannerAd.pause();
    }
    super.onPause();
  }

  @Override protected void onStart() {
    super.onStart();
    // Runs on every start, so returning to the screen tracks it again.
    String screenName = getScreenName();
    if (screenName != null) {
      Analytics.instance.trackScreen(screenName);
    }
  }

  @Override protected void onDestroy() {
    if (bannerAd != null) {
      bannerAd.destroy();
    }
    if (bannerAd != null) {
      bannerAd.clearContainer();
    }
    // Cleared so later lifecycle calls skip the ad.
    bannerAd = null;
    super.onDestroy();
  }

  /**
   * Loads the banner ad once.
   */
  private void loadAd() {
    if (!adRequested) {
      adRequested = true;
      if (bannerAd != null) {
        bannerAd.loadAd();
      }
    }
  }

  /**
   * @return the id of the layout to use in order to setup the content view, or the no-layout
   * marker to skip it
   */
  protected int getLayoutId() {
    return Companion.getNoLayoutId();
  }

  /**
   * @return true to skip setting the content view and binding views here
   */
  protected boolean usesManualBinding() {
    return false;
  }

  /**
   * @return Get the ad to be used
   */
  protected AdWrapper createBannerAd() {
    return new AdBuilder(AdConfig.AdIds.getBannerAdUnitId(), getAdSize()).setAdType(AdType.BannerAd)
        .setTestDevices(AdConfig.AdIds.getTestDevices())
        .build();
  }

  /**
   * @return the ad unit id; no ad is shown when it is empty
   */
  protected String getAdUnitId() {
    return AdConfig.AdIds.getBannerAdUnitId();
  }

  /**
   * @return the ad container size to be used for this ad unit id, full width
   */
  protected AdSize getAdSize() {
    // The height is the R.dimen.bn dimension converted from pixels to dp.
    return new AdSize(AdSize.FULL_WIDTH, DimenUtils.pxToDp(DimenUtils.getDimension(R.dimen.bn)));
  }

  /**
   * @return the screen Name to use in analytics code, or null for none
   */
  protected String getScreenName() {
    return null;
  }

  /**
   * Companion object for this activity
   */
  public static final class BaseAdActivityCompanion {

    /**
     * @return default layoutId to be used
     */
    public final int getNoLayoutId() {
      return BaseAdActivity.noLayoutId;
    }

    private BaseAdActivityCompanion() {
    }

    public BaseAdActivityCompanion(DefaultConstructorMarker defaultMarker) {
      this();
    }
  }
}
