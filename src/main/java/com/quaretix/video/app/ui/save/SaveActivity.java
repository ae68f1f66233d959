/*
 * Shows SaveFragment for the PlaybackConfig passed in the launch intent, then swaps to
 * ShareFragment once an OutputConfig event with the saved file's path arrives through EventBus.
 * The path is kept in savedPath and written to the instance state, so a recreated activity goes
 * straight to sharing instead of saving again. Both fragments replace each other in the same
 * container, and the toolbar's right action is hidden while saving and shown while sharing. The
 * right action resets the media queue and returns to SelectorActivity, and a native ad is sized
 * from the screen width.
 */
package com.quaretix.video.app.ui.save;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ads.wrapper.AdBuilder;
import com.ads.wrapper.AdType;
import com.ads.wrapper.AdWrapper;
import com.google.android.gms.ads.AdSize;
import com.quaretix.video.R;
import com.quaretix.video.app.config.AdConfig;
import com.quaretix.video.app.config.DimenUtils;
import com.quaretix.video.app.frame.OutputConfig;
import com.quaretix.video.app.frame.PlaybackConfig;
import com.quaretix.video.app.glide.MediaQueue;
import com.quaretix.video.app.ui.base.BaseFragment;
import com.quaretix.video.app.ui.base.BaseToolbarActivity;
import com.quaretix.video.app.ui.home.SelectorActivity;
import com.quaretix.video.util.CommonUtil;
import com.quaretix.video.util.ScreenUtil;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class SaveActivity extends BaseToolbarActivity {
    /**
     * Intent extra key for the PlaybackConfig: launch writes it and onCreate reads it, both
     * through getEffectKey, so the two always match.
     */
    private static final String EXTRA_EFFECT = "key_effect";
    /**
     * Bundle key under which savedPath survives recreation.
     */
    private static final String EXTRA_SAVE_STATE = "save_state";
    private static final String TAG;
    /**
     * Null until a save finishes or a path is restored.
     */
    private String savedPath;

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private final String resolveTag() {
            return SaveActivity.getTag();
        }

        public final AdSize createAdSize() {
            // The width is the screen width in dp minus 24, so a 360 dp screen gives 336. The
            // height is a dimension resource converted from pixels to dp, since AdSize takes dp.
            return new AdSize(DimenUtils.pxToDp(ScreenUtil.getScreenWidth()) - 24, DimenUtils.pxToDp(DimenUtils.getDimen(R.dimen.dl)));
        }

        public final void launch(Activity activity, PlaybackConfig effectInfo) {
            Intent intent = new Intent(activity, SaveActivity.class);
            // onCreate reads this back with getParcelableExtra, so the config travels as a
            // Parcelable.
            intent.putExtra(SaveActivity.getEffectKey(), effectInfo);
            activity.startActivity(intent);
        }
    }

    static {
        TAG = CommonUtil.toTag(SaveActivity.class);
    }

    public static final String getTag() {
        return TAG;
    }

    /**
     * Same as Companion.launch, for Kotlin callers (Kotlin reads SaveActivity.Companion as the
     * nested class, not as this field).
     */
    public static void start(Activity activity, PlaybackConfig effectInfo) {
        Companion.launch(activity, effectInfo);
    }

    private final void showSaveFragment(PlaybackConfig effectInfo) {
        // A missing extra leaves the container empty rather than failing.
        if (effectInfo != null) {
            // INVISIBLE hides the action during saving but keeps its space in the toolbar.
            getRightActionView().setVisibility(View.INVISIBLE);
            // onBackPressed finds the fragment by this tag. replace without a back-stack entry
            // means back never returns to a fragment that has been removed.
            getSupportFragmentManager().beginTransaction().replace(R.id.di, SaveFragment.Companion.newInstance(effectInfo), SaveFragment.Companion.getTag()).commit();
        }
    }

    private final void showShareFragment(String savedPath) {
        if (savedPath != null) {
            getRightActionView().setVisibility(View.VISIBLE);
            // Replacing removes SaveFragment, so from then on onBackPressed no longer finds it and
            // falls back to the default behaviour.
            getSupportFragmentManager().beginTransaction().replace(R.id.di, ShareFragment.Companion.newInstance(savedPath), ShareFragment.Companion.getTag()).commit();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.a5;
    }

    @Override
    protected AdWrapper createBannerAd() {
        // Builds a native ad, not a plain banner, using the ad unit and size from the two getters
        // below.
        return new AdBuilder(getAdUnitId(), getAdSize()).setAdType(AdType.NativeAd).setTestDevices(AdConfig.AdIds.getTestDevices()).build();
    }

    @Override
    protected String getAdUnitId() {
        return AdConfig.AdIds.getNativeId();
    }

    @Override
    protected AdSize getAdSize() {
        return Companion.createAdSize();
    }

    @Override
    protected String getScreenName() {
        return Companion.resolveTag();
    }

    @Override
    public void onBackPressed() {
        // Only the save fragment receives back presses; once the share fragment is shown, the
        // lookup returns null and the activity handles back normally.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SaveFragment.Companion.getTag());
        BaseFragment baseFragment = (BaseFragment) (fragment instanceof BaseFragment ? fragment : null);
        if (baseFragment != null) {
            baseFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String restoredPath;
        boolean nothingRestored;
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the subscription spans the activity's
        // whole lifetime.
        EventBus.getDefault().register(this);
        if (savedInstanceState != null) {
            restoredPath = savedInstanceState.getString(getSaveStateKey(), null);
        } else {
            restoredPath = null;
        }
        // An empty path counts as nothing restored. A first launch (null bundle) and a recreation
        // before any save both end up here and show SaveFragment.
        if (restoredPath == null || restoredPath.length() == 0) {
            nothingRestored = true;
        } else {
            nothingRestored = false;
        }
        if (!nothingRestored) {
            this.savedPath = restoredPath;
            showShareFragment(restoredPath);
        } else {
            showSaveFragment(getIntent().getParcelableExtra(getEffectKey()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes null when no save has finished, which onCreate reads back as nothing restored.
        outState.putString(getSaveStateKey(), this.savedPath);
    }

    @Override
    protected void rightAction(View view) {
        // Resets the shared media queue before the selector starts over; finishing removes this
        // screen from the task.
        MediaQueue.instance.replaceAll(null);
        SelectorActivity.Companion.startClearTop(this, true);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void saveDoneEvent(OutputConfig saveEvent) {
        // Stored before the swap so that a later onSaveInstanceState keeps the share screen.
        this.savedPath = saveEvent.getSavePath();
        showShareFragment(saveEvent.getSavePath());
    }

    @Override
    protected boolean shouldShowRightAction() {
        return true;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.ck);
    }

    public static final String getSaveStateKey() {
        return EXTRA_SAVE_STATE;
    }

    public static final String getEffectKey() {
        return EXTRA_EFFECT;
    }
}
