/*
 * Lets the user pick one of three fit modes (0 original, 1 full, 2 fit) and reports it as
 * StatusProperty events on the default EventBus. newInstance sets the starting mode, and
 * onViewCreated gives the three buttons their tinted icons and checks the button for that mode.
 * Each click on a mode view updates the buttons and action text, logs an analytics event and posts
 * CHANGE with the new mode. Done and cancel post DONE and CANCEL without a mode.
 */
package com.quaretix.video.app.ui.edit;

import android.os.Bundle;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import com.quaretix.video.R;
import com.quaretix.video.app.TheApplication;
import com.quaretix.video.app.config.Analytics;
import com.quaretix.video.app.frame.StatusProperty;
import com.quaretix.video.app.ui.base.BaseToolbarFragment;
import com.quaretix.video.app.widget.CheckedImageView;
import com.quaretix.video.app.widget.TintStateDrawable;
import com.quaretix.video.util.CommonUtil;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.greenrobot.eventbus.EventBus;

/**
 * Fragment that chooses how the video fits the view: original, full or fit.
 */
public final class FitModeFragment extends BaseToolbarFragment {

    /**
     * Starting mode, set only by newInstance and read once in onViewCreated; it is 0 when not set.
     */
    private int fitMode;

    @BindView(R.id.f3)
    public CheckedImageView mFitBtn;
    @BindView(R.id.ez)
    public CheckedImageView mOriginalBtn;
    @BindView(R.id.f1)
    public CheckedImageView mFullBtn;

    @Override
    protected int getLayoutRes() {
        return R.layout.b2;
    }

    public static final FitModeFragmentCompanion Companion = new FitModeFragmentCompanion(null);
    private static final String tag;

    static {
        // getTag returns this class name, computed once when the class loads.
        tag = CommonUtil.getClassName(FitModeFragment.class);
    }

    @Override
    public String getTitle() {
        return TheApplication.Companion.get().getString(R.string.cw);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Icons are set here, after super.onViewCreated has bound the buttons, and before the
        // first checked state is applied.
        mFitBtn.setImageDrawable(new TintStateDrawable(getContext(), R.color.cg, R.drawable.ey));
        mFullBtn.setImageDrawable(new TintStateDrawable(getContext(), R.color.cg, R.drawable.f0));
        mOriginalBtn.setImageDrawable(new TintStateDrawable(getContext(), R.color.cg, R.drawable.f7));
        updateModeButtons(fitMode);
    }

    @Override
    protected void handleDone() {
        EventBus.getDefault().post(new StatusProperty(StatusProperty.DONE));
    }

    @Override
    protected void handleCancel() {
        EventBus.getDefault().post(new StatusProperty(StatusProperty.CANCEL));
    }

    @OnClick
    public final void changeMode$app_release(View view) {
        // Mode starts at 0, so a click from any id other than R.id.ey, R.id.f0 or R.id.f2 falls
        // back to original, with no analytics event.
        int mode = 0;
        switch (view.getId()) {
            case R.id.ey:
                mode = 0;
                Analytics.instance.trackEvent("FitMode", "Original");
                break;
            case R.id.f0:
                mode = 1;
                Analytics.instance.trackEvent("FitMode", "Full");
                break;
            case R.id.f2:
                mode = 2;
                Analytics.instance.trackEvent("FitMode", "Fit");
                break;
        }
        // Buttons and action text are updated before the CHANGE event is posted; for example, a
        // click on R.id.f2 checks mFitBtn, shows R.string.cw and posts CHANGE with 2.
        updateModeButtons(mode);
        EventBus.getDefault().post(new StatusProperty(StatusProperty.CHANGE, mode));
    }

    /**
     * Checks the button of the given fit mode and shows its name
     *
     * @param mode fit mode: 0 original, 1 full, 2 fit
     */
    private final void updateModeButtons(int mode) {
        // Exactly one button ends up checked for modes 0 to 2; any other value leaves the buttons
        // and action text as they were.
        switch (mode) {
            case 2:
                mFullBtn.setChecked(false);
                mOriginalBtn.setChecked(false);
                mFitBtn.setChecked(true);
                getActionText().setText(R.string.cw);
                break;
            case 0:
                mFullBtn.setChecked(false);
                mOriginalBtn.setChecked(true);
                mFitBtn.setChecked(false);
                getActionText().setText(R.string.cz);
                break;
            case 1:
                mFullBtn.setChecked(true);
                mOriginalBtn.setChecked(false);
                mFitBtn.setChecked(false);
                getActionText().setText(R.string.cx);
                break;
        }
    }

    /**
     * Companion object for this fragment
     */
    public static final class FitModeFragmentCompanion {

        public final String getTag() {
            return FitModeFragment.tag;
        }

        /**
         * Helper method to create a new instance of this {@link BaseToolbarFragment}
         */
        public final FitModeFragment newInstance(int defaultMode) {
            FitModeFragment fitModeFragment = new FitModeFragment();
            fitModeFragment.fitMode = defaultMode;
            return fitModeFragment;
        }

        private FitModeFragmentCompanion() {
        }

        public FitModeFragmentCompanion(DefaultConstructorMarker defaultMarker) {
            this();
        }
    }
}
