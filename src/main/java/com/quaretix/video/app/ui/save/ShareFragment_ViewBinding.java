/*
 * Binds ShareFragment's list, preview image and saved-path text, and routes debounced clicks on a
 * separate view to previewVideo. Only that clickable view is kept here, so unbind can detach its
 * listener after clearing the fields. Calling unbind on an already cleared binding throws.
 */
package com.quaretix.video.app.ui.save;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quaretix.video.R;

public final class ShareFragment_ViewBinding implements Unbinder {
    private ShareFragment target;
    private View view;

    public ShareFragment_ViewBinding(ShareFragment target, View source) {
        this.target = target;
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.et, "field 'mRecyclerView'", RecyclerView.class);
        target.mImageView = Utils.findRequiredViewAsType(source, R.id.er, "field 'mImageView'", ImageView.class);
        target.mShareSavePath = Utils.findRequiredViewAsType(source, R.id.es, "field 'mShareSavePath'", TextView.class);
        // This view is not stored in the fragment; it serves here only as the preview click
        // target.
        View view = Utils.findRequiredView(source, R.id.eq, "method 'previewVideo'");
        this.view = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.previewVideo();
            }
        });
    }

    @Override
    public void unbind() {
        ShareFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulled before the fields are cleared, so a second unbind fails the check instead of
        // touching null fields.
        this.target = null;

        target.mRecyclerView = null;
        target.mImageView = null;
        target.mShareSavePath = null;

        this.view.setOnClickListener(null);
        this.view = null;
    }
}
