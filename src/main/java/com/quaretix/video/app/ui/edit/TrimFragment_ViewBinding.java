/*
 * Binds the base toolbar views through super, then TrimFragment's frame list (id f_) and RangeView
 * (id fa); each lookup throws if its view is missing or is of another type.
 */
package com.quaretix.video.app.ui.edit;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.Utils;

import com.quaretix.video.R;
import com.quaretix.video.app.ui.base.BaseToolbarFragment_ViewBinding;
import com.quaretix.video.app.widget.RangeView;

public final class TrimFragment_ViewBinding extends BaseToolbarFragment_ViewBinding<TrimFragment> {
    public TrimFragment_ViewBinding(TrimFragment target, View source) {
        super(target, source);
        target.mFrameRv = Utils.findRequiredViewAsType(source, R.id.f_, "field 'mFrameRv'", RecyclerView.class);
        target.mRangeView = Utils.findRequiredViewAsType(source, R.id.fa, "field 'mRangeView'", RangeView.class);
    }
}
