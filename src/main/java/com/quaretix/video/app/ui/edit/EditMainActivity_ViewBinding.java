/*
 * Adds the editing screen's media views to the toolbar activity binding: the start button calls
 * playVideo$app_release, the media layout calls pauseVideo$app_release, and mGlMediaView is bound
 * without a click.
 */
package com.quaretix.video.app.ui.edit;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quaretix.video.R;
import com.quaretix.video.app.ui.base.BaseToolbarActivity_ViewBinding;
import com.quaretix.video.release.GLMediaView;

public final class EditMainActivity_ViewBinding extends BaseToolbarActivity_ViewBinding<EditMainActivity> {

  private View startButtonView;

  private View noVideoView;

  private View mediaLayoutView;

  public EditMainActivity_ViewBinding(final EditMainActivity target, View source) {
    // The superclass binds the toolbar, the title fields and their clicks before these lookups, so
    // both sets of ids must be in the same source view.
    super(target, source);

    View view;
    view = Utils.findRequiredView(source, R.id.eh, "field 'mGlMediaStartBtn' and method 'playVideo$app_release'");
    target.mGlMediaStartBtn = Utils.castView(view, R.id.eh, "field 'mGlMediaStartBtn'", ImageView.class);
    startButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.playVideo$app_release();
      }
    });
    // The empty-state view is wired to leftAction, so tapping it acts the same as tapping the left
    // toolbar title.
    view = Utils.findRequiredView(source, R.id.dd, "field 'mNoVideoView' and method 'leftAction'");
    target.mNoVideoView = view;
    noVideoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.leftAction(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ef, "field 'mGlMediaLayout' and method 'pauseVideo$app_release'");
    target.mGlMediaLayout = Utils.castView(view, R.id.ef, "field 'mGlMediaLayout'", FrameLayout.class);
    mediaLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.pauseVideo$app_release();
      }
    });
    // mGlMediaView must be a GLMediaView in the layout, or the typed lookup fails.
    target.mGlMediaView = Utils.findRequiredViewAsType(source, R.id.eg, "field 'mGlMediaView'", GLMediaView.class);
  }
}
