/*
 * Binds SelectorActivity's empty-state view, list and camera button after the base toolbar binding
 * runs; a debounced click on the camera button calls onCameraPressed$app_release.
 */
package com.quaretix.video.app.ui.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quaretix.video.R;
import com.quaretix.video.app.ui.base.BaseToolbarActivity_ViewBinding;

public final class SelectorActivity_ViewBinding extends BaseToolbarActivity_ViewBinding<SelectorActivity> {
    private View cameraView;

    public SelectorActivity_ViewBinding(SelectorActivity target, View view) {
        super(target, view);
        target.mEmptyView = Utils.findRequiredView(view, R.id.dj, "field 'mEmptyView'");
        // Also checks that the view is a RecyclerView, throwing if the layout has a different type
        // under this id.
        target.mRecyclerView = Utils.findRequiredViewAsType(view, R.id.dk, "field 'mRecyclerView'", RecyclerView.class);
        this.cameraView = Utils.findRequiredView(view, R.id.dl, "method 'onCameraPressed$app_release'");
        this.cameraView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                // The $app_release suffix is how Kotlin names an internal member compiled in that
                // module, so the binding must call it by this name.
                target.onCameraPressed$app_release();
            }
        });
    }
}
