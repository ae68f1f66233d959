package com.quaretix.video.app.ui.edit;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.Utils;

import com.quaretix.video.R;
import com.quaretix.video.app.ui.base.BaseToolbarFragment_ViewBinding;

/**
 * Binds the RecyclerView of SortFragment after the base toolbar views are bound by super.
 */
public final class SortFragment_ViewBinding extends BaseToolbarFragment_ViewBinding<SortFragment> {
    public SortFragment_ViewBinding(SortFragment target, View source) {
        super(target, source);
        // Throws if R.id.f6 is missing or is not a RecyclerView.
        target.mSortRv = Utils.findRequiredViewAsType(source, R.id.f6, "field 'mSortRv'", RecyclerView.class);
    }
}
