/*
 * Extends the toolbar fragment binding with the blur slider field and a click on R.id.ev that
 * calls noneBlur$app_release.
 */
package com.quaretix.video.app.ui.edit;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quaretix.video.R;
import com.quaretix.video.app.ui.base.BaseToolbarFragment_ViewBinding;
import com.quaretix.video.app.widget.rangebar.RangeBar;

public final class BlurFragment_ViewBinding extends BaseToolbarFragment_ViewBinding<BlurFragment> {

  private View noneBlurView;

  public BlurFragment_ViewBinding(final BlurFragment target, View source) {
    // The superclass binds mActionText and the done and cancel clicks first.
    super(target, source);

    target.mSliderBlur = Utils.findRequiredViewAsType(source, R.id.ew, "field 'mSliderBlur'", RangeBar.class);
    View view;
    view = Utils.findRequiredView(source, R.id.ev, "method 'noneBlur$app_release'");
    noneBlurView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.noneBlur$app_release();
      }
    });
  }

  @Override public void unbind() {
    // The target is read before super.unbind clears it; a second unbind throws in the superclass
    // before any field here is touched.
    BlurFragment target = this.target;
    super.unbind();
    target.mSliderBlur = null;
    noneBlurView.setOnClickListener(null);
    noneBlurView = null;
  }
}
