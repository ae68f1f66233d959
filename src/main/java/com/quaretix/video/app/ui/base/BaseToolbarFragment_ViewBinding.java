/*
 * Binds the action text of a BaseToolbarFragment and routes clicks on the done and cancel views to
 * handleDone and handleCancel, which subclasses override to post their events. The done and cancel
 * views are kept only so unbind can remove their listeners.
 */
package com.quaretix.video.app.ui.base;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quaretix.video.R;

public class BaseToolbarFragment_ViewBinding<T extends BaseToolbarFragment> implements Unbinder {

  protected T target;

  private View doneView;

  private View cancelView;

  public BaseToolbarFragment_ViewBinding(final T target, View source) {

    this.target = target;

    View view;
    target.mActionText = Utils.findRequiredViewAsType(source, R.id.ej, "field 'mActionText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ek, "method 'handleDone'");
    doneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.handleDone();
      }
    });
    view = Utils.findRequiredView(source, R.id.ei, "method 'handleCancel'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.handleCancel();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran; subclasses read this.target before calling here
    // because this method clears it.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mActionText = null;

    doneView.setOnClickListener(null);
    doneView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;

    this.target = null;
  }
}
