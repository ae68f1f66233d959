package com.quaretix.video.app.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

/**
 * Base fragment that inflates its layout and binds its views with ButterKnife.
 */
public abstract class BaseFragment extends com.d.a.b.a.b_2 {

  /**
   * attachToRoot is false, so rootView only supplies layout params and the view is returned
   * unattached.
   */
  @Override public View a(LayoutInflater inflater, ViewGroup rootView, Bundle savedInstanceState) {
    return inflater.inflate(getLayoutRes(), rootView, false);
  }

  @Override public void a(View view, Bundle savedInstanceState) {
    // Bound fields stay null until this runs on the inflated view.
    ButterKnife.bind(this, view);
  }

  /**
   * @return the current layout id
   */
  abstract protected int getLayoutRes();

  /**
   * Choose cancelable
   * </p>
   * default true.
   */
  public boolean isCancelable() {
    return true;
  }

  /**
   * Called to cancel this fragment
   * </p>
   * default nothing
   */
  public void onCancel() {
  }

  @Override public void f() {
    super.f();
  }
}
