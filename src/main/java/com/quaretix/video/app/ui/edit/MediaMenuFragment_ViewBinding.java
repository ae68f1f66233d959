/*
 * Connects MediaMenuFragment's trim, sort and delete methods to the views with ids f8, f7 and f9
 * in the given root, and removes that wiring on unbind. The constructor keeps each view it looks
 * up so that unbind can detach the listeners later, and unbind may run only once.
 */
package com.quaretix.video.app.ui.edit;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quaretix.video.R;

/**
 * Wires the three buttons to MediaMenuFragment; the debouncing listener drops rapid repeat clicks.
 */
public final class MediaMenuFragment_ViewBinding implements Unbinder {
    private MediaMenuFragment target;

    private View trimView;
    private View sortView;
    private View deleteView;

    public MediaMenuFragment_ViewBinding(final MediaMenuFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws when the id is absent from source, so the layout must contain
        // all three views before the fragment is bound; the quoted text names the method in that
        // error.
        view = Utils.findRequiredView(source, R.id.f8, "method 'trim'");
        this.trimView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.trim();
            }
        });
        view = Utils.findRequiredView(source, R.id.f7, "method 'sort'");
        this.sortView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.sort();
            }
        });
        view = Utils.findRequiredView(source, R.id.f9, "method 'delete'");
        this.deleteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.delete();
            }
        });
    }

    public void unbind() {
        MediaMenuFragment target = this.target;
        // The first unbind nulls target, so any second call fails here.
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            this.trimView.setOnClickListener(null);
            this.trimView = null;
            this.sortView.setOnClickListener(null);
            this.sortView = null;
            this.deleteView.setOnClickListener(null);
            this.deleteView = null;
        }
    }
}
