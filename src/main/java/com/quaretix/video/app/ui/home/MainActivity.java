/*
 * Home screen with a create button and a settings entry: create opens SelectorActivity and closes
 * this screen, while settings opens SettingsActivity. MainActivity_ViewBinding wires the views and
 * click handlers through ButterKnife.bind in onCreate, which must run after setContentView so the
 * views exist. The first creation in a process also starts the Mobile Ads SDK, guarded by a static
 * flag.
 */
package com.quaretix.video.app.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.MobileAds;
import com.quaretix.video.R;
import com.quaretix.video.app.TheApplication;
import com.quaretix.video.app.config.AdConfig;
import com.quaretix.video.app.config.DimenUtils;
import com.quaretix.video.app.ui.base.BaseAdActivity;
import com.quaretix.video.app.ui.setting.SettingsActivity;
import com.quaretix.video.util.CommonUtil;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MainActivity extends BaseAdActivity {
    /**
     * Static, so it lasts for the whole process: a recreated or relaunched activity skips the ads
     * initialization.
     */
    private static volatile boolean adsInitialized = false;
    public static final Companion Companion = new Companion(null);
    private static final String tag = CommonUtil.toTag(MainActivity.class);
    /**
     * Public so the generated binding class can assign it directly.
     */
    @BindView(R.id.dh)
    public View mCreateView;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void launch(Activity activity) {
            activity.startActivity(new Intent(activity, MainActivity.class));
        }

        public final void launchClearTop(Activity activity) {
            Intent intent = new Intent(activity, MainActivity.class);
            // NEW_TASK with CLEAR_TASK removes every activity already in the target task before
            // starting, so this screen becomes the only one left.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
    }

    public static void start(Activity activity) {
        Companion.launch(activity);
    }

    @OnClick
    public final void doCreate() {
        // Finishing here means that pressing back from the selector does not return to this
        // screen.
        SelectorActivity.Companion.start(this, false);
        finish();
    }

    @OnClick
    public final void doSetting() {
        SettingsActivity.Companion.launch(this);
    }

    @Override
    protected String getScreenName() {
        return tag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a4);
        ButterKnife.bind(this);
        // setElevation exists only from API 21, so the elevation and its matching background are
        // applied only on those devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 2 dp is converted to pixels, since setElevation takes pixels.
            this.mCreateView.setElevation(DimenUtils.dpToPx(2));
            this.mCreateView.setBackgroundResource(R.drawable.ai);
        }
        if (!adsInitialized) {
            adsInitialized = true;
            // The call runs with the application context, so the activity is not held by the ads
            // SDK.
            MobileAds.initialize(TheApplication.Companion.getInstance(), AdConfig.AdIds.getAppId());
        }
    }

    public final void setMCreateView(View mCreateView) {
        this.mCreateView = mCreateView;
    }
}
