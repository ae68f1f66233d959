package com.quaretix.video.app.ui.edit;

import com.quaretix.video.app.frame.FloatProperty;
import com.quaretix.video.app.widget.rangebar.RangeBar;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts the blur value, the right pin index divided by five, on each change
 */
final class BlurChangeListener implements RangeBar.OnRangeBarChangeListener {

  @Override
  public final void onRangeChanged(RangeBar sliderBlur, int leftPinIndex, int rightPinIndex, String leftPinValue,
      String rightPinValue) {
    // Only the right pin is read. Index 21 posts 4.2 and index 100 posts 20.0.
    EventBus.getDefault().post(new FloatProperty(FloatProperty.CHANGE, ((float) rightPinIndex) / 5.0f));
  }

  static{
    // One shared instance with no state serves every slider.
    INSTANCE = new BlurChangeListener();
  }

  public static final BlurChangeListener INSTANCE;
}
