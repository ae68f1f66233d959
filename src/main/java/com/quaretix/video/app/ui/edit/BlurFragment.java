/*
 * Shows a blur slider and reports the user's choices as FloatProperty events on the default
 * EventBus. Slider moves go through BlurChangeListener as value changes, while done, cancel and
 * the R.id.ev view post DONE, CANCEL and NONE. The starting value comes from newInstance, and
 * onViewCreated turns it into a pin index after the base class has bound the views.
 */
package com.quaretix.video.app.ui.edit;

import android.os.Bundle;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import com.quaretix.video.R;
import com.quaretix.video.app.TheApplication;
import com.quaretix.video.app.frame.FloatProperty;
import com.quaretix.video.app.ui.base.BaseToolbarFragment;
import com.quaretix.video.app.widget.rangebar.RangeBar;
import com.quaretix.video.util.CommonUtil;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.greenrobot.eventbus.EventBus;

/**
 * Fragment with a slider for the blur amount
 */
public final class BlurFragment extends BaseToolbarFragment {

  /**
   * Companion object for this fragment
   */
  public static final class BlurFragmentCompanion {

    public final String getTag() {
      return BlurFragment.tag;
    }

    /**
     * Get a new Fragment instance with a @param blurValue specified.
     */
    public final BlurFragment newInstance(float blurValue) {
      BlurFragment blurFragment = new BlurFragment();
      // Stored only in the field, so a fragment built any other way starts at 0.
      blurFragment.blurValue = blurValue;
      return blurFragment;
    }

    private BlurFragmentCompanion() {
    }

    public BlurFragmentCompanion(DefaultConstructorMarker defaultMarker) {
      this();
    }
  }

  private float blurValue;

  @Override protected int getLayoutRes() {
    return R.layout.b0;
  }

  @Override public String getTitle() {
    return TheApplication.Companion.get().getString(R.string.cs);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mSliderBlur.setOnRangeBarChangeListener(BlurChangeListener.INSTANCE);
    // The pin index is five times the value, truncated and capped at 100: 2.3 gives 11, which the
    // listener reads back as 2.2, and 30 gives 150, capped to 100.
    mSliderBlur.setPinIndices(0, Math.min(100, (int) (blurValue * 5)));
  }

  @Override protected void handleDone() {
    EventBus.getDefault().post(new FloatProperty(FloatProperty.DONE));
  }

  @Override protected void handleCancel() {
    EventBus.getDefault().post(new FloatProperty(FloatProperty.CANCEL));
  }

  /**
   * Posts the event for no blur
   */
  @OnClick public final void noneBlur$app_release() {
    EventBus.getDefault().post(new FloatProperty(FloatProperty.NONE));
  }

  /**
   * Slider whose pin index is five times the blur value
   */
  @BindView(R.id.ew) public RangeBar mSliderBlur;
  public static final BlurFragmentCompanion Companion = new BlurFragmentCompanion(null);
  private static final String tag;

  static {
    // getTag returns this name, read from CommonUtil once when the class loads.
    tag = CommonUtil.getClassName(BlurFragment.class);
  }
}
