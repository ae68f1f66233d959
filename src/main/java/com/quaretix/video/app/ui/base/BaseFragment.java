package com.quaretix.video.app.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.trello.rxlifecycle2.components.support.RxFragment;

/**
 * Base fragment that inflates its layout and binds its views with ButterKnife.
 */
public abstract class BaseFragment extends RxFragment {

  /**
   * attachToRoot is false, so rootView only supplies layout params and the view is returned
   * unattached.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup rootView, Bundle savedInstanceState) {
    return inflater.inflate(getLayoutRes(), rootView, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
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

  /**
   * Called when back is pressed while this fragment is shown
   * </p>
   * default cancels it.
   */
  public void onBackPressed() {
    onCancel();
  }

  /**
   * Called to dismiss this fragment
   */
  public void dismiss() {
    dispatchRefresh();
  }

  /**
   * Hands a dismiss on; containers pass it to their children
   * </p>
   * default is the same as back.
   */
  public void dispatchRefresh() {
    onBackPressed();
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
  }
}
