package com.quaretix.video.app.ui.base;

import android.view.animation.Animation;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.quaretix.video.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Base fragment for editing tools, with a title, an action text and cancel and done actions.
 */
public abstract class BaseToolbarFragment extends BaseFragment {

  public static final BaseToolbarFragmentCompanion Companion =
      new BaseToolbarFragmentCompanion(null);

  /**
   * Duration in milliseconds for both the enter and the exit animation.
   */
  private static long animationDuration = 300L;

  @BindView(R.id.ej) protected TextView mActionText;

  /**
   * An entering fragment moves up and a leaving one moves down, both over animationDuration.
   * transit and nextAnim are ignored.
   */
  @Override public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    if (enter) {
      return MoveAnimation.create(MoveAnimation.UP, true, Companion.getDuration());
    }
    return MoveAnimation.create(MoveAnimation.DOWN, false, Companion.getDuration());
  }

  /**
   * A cancel from outside takes the same path as the cancel view, so subclasses override only
   * handleCancel.
   */
  @Override public void onCancel() {
    handleCancel();
  }

  /**
   * @return Get the fragment title
   */
  abstract public String getTitle();

  /**
   * Called when the cancel view is clicked
   */
  @OnClick protected void handleCancel() {
  }

  /**
   * Called when the done view is clicked
   */
  @OnClick protected void handleDone() {
  }

  /**
   * @return Get the textView Action
   */
  protected final TextView getActionText() {
    return mActionText;
  }

  /**
   * Companion object for this fragment
   */
  public static final class BaseToolbarFragmentCompanion {

    /**
     * Time for fragment in/out animations
     */
    private final long getDuration() {
      return BaseToolbarFragment.animationDuration;
    }

    private BaseToolbarFragmentCompanion() {
    }

    public BaseToolbarFragmentCompanion(DefaultConstructorMarker defaultMarker) {
      this();
    }
  }
}
