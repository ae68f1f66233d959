package com.quaretix.video.app.ui.edit;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.Utils;

import com.quaretix.video.R;
import com.quaretix.video.app.ui.base.BaseToolbarFragment_ViewBinding;

/**
 * Binds the RecyclerView of MusicFragment after the base toolbar views; the base constructor must run first
 * so its fields are set before this one.
 */
public final class MusicFragment_ViewBinding extends BaseToolbarFragment_ViewBinding<MusicFragment> {
    public MusicFragment_ViewBinding(MusicFragment target, View source) {
        super(target, source);
        // Throws if R.id.ex is missing or is not a RecyclerView, so the layout must keep that id
        // and type.
        target.mMusicRv = Utils.findRequiredViewAsType(source, R.id.ex, "field 'mMusicRv'", RecyclerView.class);
    }
}
