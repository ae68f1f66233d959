/*
 * Binds the three CheckedImageView buttons of FitModeFragment and routes clicks on the R.id.ey,
 * R.id.f0 and R.id.f2 views to changeMode$app_release, which picks the mode from the clicked
 * view's id. The toolbar parts come from the superclass constructor.
 */
package com.quaretix.video.app.ui.edit;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quaretix.video.R;
import com.quaretix.video.app.ui.base.BaseToolbarFragment_ViewBinding;
import com.quaretix.video.app.widget.CheckedImageView;

public final class FitModeFragment_ViewBinding extends BaseToolbarFragment_ViewBinding<FitModeFragment> {

  private View originalView;

  private View fullView;

  private View fitView;

  public FitModeFragment_ViewBinding(final FitModeFragment target, View source) {
    super(target, source);

    // The button fields use different ids from the click views below, so the layout must contain
    // both sets or a lookup fails.
    target.mFitBtn = Utils.findRequiredViewAsType(source, R.id.f3, "field 'mFitBtn'", CheckedImageView.class);
    target.mOriginalBtn = Utils.findRequiredViewAsType(source, R.id.ez, "field 'mOriginalBtn'", CheckedImageView.class);
    target.mFullBtn = Utils.findRequiredViewAsType(source, R.id.f1, "field 'mFullBtn'", CheckedImageView.class);
    View view;
    // Each listener passes the clicked view through, because changeMode$app_release tells the
    // modes apart only by that view's id.
    view = Utils.findRequiredView(source, R.id.ey, "method 'changeMode$app_release'");
    originalView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.changeMode$app_release(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.f0, "method 'changeMode$app_release'");
    fullView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.changeMode$app_release(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.f2, "method 'changeMode$app_release'");
    fitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.changeMode$app_release(v);
      }
    });
  }
}
