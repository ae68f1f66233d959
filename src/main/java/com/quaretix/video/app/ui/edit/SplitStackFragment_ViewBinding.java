/*
 * Looks up the LinearLayout with id eu in source and stores it in
 * SplitStackFragment.mLinearLayout; unbind clears that field and the target, and a second unbind
 * throws IllegalStateException.
 */
package com.quaretix.video.app.ui.edit;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quaretix.video.R;

/**
 * Binds the LinearLayout that SplitStackFragment fills with stack containers.
 */
public final class SplitStackFragment_ViewBinding implements Unbinder {
    private SplitStackFragment target;

    public SplitStackFragment_ViewBinding(SplitStackFragment target, View source) {
        this.target = target;
        // findRequiredViewAsType throws if the view is missing or is not a LinearLayout.
        target.mLinearLayout = Utils.findRequiredViewAsType(source, R.id.eu, "field 'mLinearLayout'", LinearLayout.class);
    }

    public void unbind() {
        SplitStackFragment target = this.target;
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.mLinearLayout = null;
        }
    }
}
