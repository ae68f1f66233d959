/*
 * Connects MainActivity's views to its field and click handlers. The constructor looks up the
 * create and settings views, stores the create view in the activity, and routes debounced clicks
 * to doCreate and doSetting. unbind reverses this once; a second call throws.
 */
package com.quaretix.video.app.ui.home;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quaretix.video.R;

public final class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;
    private View createView;
    private View settingView;

    public MainActivity_ViewBinding(MainActivity target, View view) {
        this.target = target;
        // findRequiredView throws with this description if the id is missing from the layout, so a
        // layout change fails at bind time, not on the first click.
        target.mCreateView = Utils.findRequiredView(view, R.id.dh, "field 'mCreateView' and method 'doCreate'");
        this.createView = target.mCreateView;
        // Debouncing ignores further clicks until the main loop re-enables it, so a quick double
        // tap calls doCreate only once.
        this.createView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.doCreate();
            }
        });
        this.settingView = Utils.findRequiredView(view, R.id.dg, "method 'doSetting'");
        this.settingView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.doSetting();
            }
        });
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared first so that a repeated unbind hits the check above.
        this.target = null;

        target.mCreateView = null;

        // Removing the listeners stops the views from holding the activity through these anonymous
        // classes.
        this.createView.setOnClickListener(null);
        this.createView = null;
        this.settingView.setOnClickListener(null);
        this.settingView = null;
    }
}
