/*
 * Fills ToolsFragment.mToolsRv from the view with id em in source and clears it on unbind; a
 * repeated unbind throws.
 */
package com.quaretix.video.app.ui.edit;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quaretix.video.R;

/**
 * Binds the RecyclerView field of ToolsFragment and clears it on unbind.
 */
public final class ToolsFragment_ViewBinding implements Unbinder {
    private ToolsFragment target;

    public ToolsFragment_ViewBinding(ToolsFragment target, View source) {
        this.target = target;
        target.mToolsRv = Utils.findRequiredViewAsType(source, R.id.em, "field 'mToolsRv'", RecyclerView.class);
    }

    public void unbind() {
        ToolsFragment target = this.target;
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            // The target is cleared first, so any later unbind reaches the throw above.
            this.target = null;
            target.mToolsRv = null;
        }
    }
}
