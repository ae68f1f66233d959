package com.quaretix.video.app.ui.edit;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quaretix.video.R;

/**
 * Stand-alone binding: FrameStripFragment gets no toolbar views from a parent binding.
 */
public final class FrameStripFragment_ViewBinding implements Unbinder {

  private FrameStripFragment target;

  private View addVideoView;

  public FrameStripFragment_ViewBinding(final FrameStripFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.fb, "field 'mAddVideoView' and method 'addedVideo'");
    // The add-video view is kept as a plain View and also runs addedVideo on click.
    target.mAddVideoView = view;
    addVideoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.addedVideo();
      }
    });
    target.mStripRv = Utils.findRequiredViewAsType(source, R.id.f5, "field 'mStripRv'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    FrameStripFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // The target is cleared before the fields, and a second call throws at the null check above.
    this.target = null;

    target.mAddVideoView = null;
    target.mStripRv = null;

    addVideoView.setOnClickListener(null);
    addVideoView = null;
  }
}
