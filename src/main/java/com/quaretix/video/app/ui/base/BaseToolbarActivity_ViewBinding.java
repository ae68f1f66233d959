/*
 * Binds the toolbar views of a BaseToolbarActivity to its fields and wires clicks on the left and
 * right titles to leftAction and rightAction. The constructor does every lookup against the given
 * source view and keeps the two clickable views so unbind can detach their listeners. Unbind nulls
 * the target's fields and listeners and then drops the target, so it may run only once; subclasses
 * extend both steps.
 */
package com.quaretix.video.app.ui.base;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quaretix.video.R;

public class BaseToolbarActivity_ViewBinding<T extends BaseToolbarActivity> implements Unbinder {

  protected T target;

  private View rightTitleView;

  private View leftTitleView;

  public BaseToolbarActivity_ViewBinding(final T target, View source) {

    this.target = target;

    View view;
    // Each required lookup fails with an error naming the field or method when the id is missing
    // from source, so the layout must contain all four ids.
    view = Utils.findRequiredView(source, R.id.gv, "field 'mRightTitle' and method 'rightAction'");
    target.mRightTitle = Utils.castView(view, R.id.gv, "field 'mRightTitle'", TextView.class);
    rightTitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.rightAction(v);
      }
    });
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.gs, "field 'mToolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.gt, "field 'mLeftTitle' and method 'leftAction'");
    target.mLeftTitle = Utils.castView(view, R.id.gt, "field 'mLeftTitle'", TextView.class);
    leftTitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.leftAction(v);
      }
    });
    target.mCenterTitle = Utils.findRequiredViewAsType(source, R.id.gu, "field 'mCenterTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRightTitle = null;
    target.mToolbar = null;
    target.mLeftTitle = null;
    target.mCenterTitle = null;

    rightTitleView.setOnClickListener(null);
    rightTitleView = null;
    leftTitleView.setOnClickListener(null);
    leftTitleView = null;

    this.target = null;
  }
}
