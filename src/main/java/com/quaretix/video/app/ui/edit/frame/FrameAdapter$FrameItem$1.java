package com.quaretix.video.app.ui.edit.frame;

import android.view.View;

import com.quaretix.video.app.frame.VideoFrame;
import com.quaretix.video.app.producer.FrameLoader;
import com.quaretix.video.app.widget.SparseViewHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/**
 * Binder for one frame row: it attaches the row's click listeners, then delegates the image and
 * timestamp to the FrameLoader.
 */
final class FrameAdapter$FrameItem$1 extends Lambda implements Function2 {
    final View.OnClickListener clickListener;
    final VideoFrame frame;
    final FrameLoader frameLoader;
    final View.OnLongClickListener longClickListener;

    FrameAdapter$FrameItem$1(View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, FrameLoader frameLoader, VideoFrame videoFrame) {
        super(2);
        this.clickListener = onClickListener;
        this.longClickListener = onLongClickListener;
        this.frameLoader = frameLoader;
        this.frame = videoFrame;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // The position arrives boxed as a Number, so it is unboxed to an int here.
        bindItem((SparseViewHolder) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
    }

    public final void bindItem(SparseViewHolder holder, int position) {
        // Listeners are set on every bind so that a recycled view never keeps the callbacks of its
        // previous row.
        holder.itemView.setOnClickListener(this.clickListener);
        holder.itemView.setOnLongClickListener(this.longClickListener);
        this.frameLoader.bindFrame(holder, this.frame, position);
    }
}
