/*
 * Feeds a RecyclerView from a list of ItemType entries, each of which supplies its own view type
 * and bind logic. The adapter also acts as a FrameLoader that fills a frame cell with a formatted
 * timestamp and a Glide-loaded thumbnail. Each entry's view type is used directly as a layout
 * resource: getItemViewType returns it and newViewHolder inflates it. Binding runs
 * onBindViewHolder, then bindItem, then the entry's bind. A FrameItem hands LayoutBinder a
 * FrameBinder, which attaches the listeners and calls a FrameLoader's bindFrame with its
 * VideoFrame.
 */
package com.quaretix.video.app.ui.edit.frame;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaretix.media.model.MediaItem;
import com.quaretix.video.R;
import com.quaretix.video.app.frame.ItemType;
import com.quaretix.video.app.frame.LayoutBinder;
import com.quaretix.video.app.frame.VideoFrame;
import com.quaretix.video.app.producer.FrameLoader;
import com.quaretix.video.app.widget.ArrayRecyclerAdapter;
import com.quaretix.video.app.widget.SparseViewHolder;
import com.quaretix.video.util.CommonUtil;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class FrameAdapter extends ArrayRecyclerAdapter implements FrameLoader {
    /**
     * Glide requests are tied to this fragment's lifecycle, and its context is passed to the base
     * adapter.
     */
    private final Fragment fragment;

    /**
     * A list entry for one video frame that also carries its MediaItem; the layout id and a
     * FrameBinder go to LayoutBinder, while the listeners are also stored here.
     */
    public static final class FrameItem extends LayoutBinder<SparseViewHolder> {
        private final View.OnClickListener clickListener;
        private final MediaItem element;
        private final View.OnLongClickListener longClickListener;

        public FrameItem(VideoFrame frame, FrameLoader frameLoader, MediaItem element, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
            super(R.layout.b8, new FrameBinder(clickListener, longClickListener, frameLoader, frame));
            this.element = element;
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
        }

        public final MediaItem getElement() {
            return this.element;
        }
    }

    /**
     * A two-argument function of (holder, position) built as a Kotlin lambda object, so it can be
     * passed where Kotlin expects a function type; super(2) declares that arity.
     */
    static final class FrameBinder extends Lambda implements Function2 {
        final View.OnClickListener clickListener;
        final VideoFrame frame;
        final FrameLoader frameLoader;
        final View.OnLongClickListener longClickListener;

        FrameBinder(View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, FrameLoader frameLoader, VideoFrame videoFrame) {
            super(2);
            this.clickListener = onClickListener;
            this.longClickListener = onLongClickListener;
            this.frameLoader = frameLoader;
            this.frame = videoFrame;
        }

        @Override
        public Object invoke(Object holder, Object position) {
            // Kotlin passes the position boxed, so it is unboxed through Number before the typed
            // call; Unit.INSTANCE is the Kotlin equivalent of a void result.
            bindItem((SparseViewHolder) holder, ((Number) position).intValue());
            return Unit.INSTANCE;
        }

        public final void bindItem(SparseViewHolder holder, int position) {
            // Listeners are set on every bind because a recycled view would otherwise keep those
            // of the item it showed before.
            holder.itemView.setOnClickListener(this.clickListener);
            holder.itemView.setOnLongClickListener(this.longClickListener);
            this.frameLoader.bindFrame(holder, this.frame, position);
        }
    }

    public FrameAdapter(Fragment fragment, List<? extends ItemType<? super SparseViewHolder>> list) {
        // The wildcard list is cast through a raw List to the exact type the base constructor
        // takes; the cast passes the same list object, not a copy.
        super(fragment.getContext(), (List<ItemType<? super SparseViewHolder>>) (List) list);
        this.fragment = fragment;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the entry's own view type, which newViewHolder then treats as a layout resource
        // id.
        return ((ItemType) getItem(position)).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (RecyclerView.ViewHolder) newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SparseViewHolder) holder, position);
    }

    /**
     * Delegates to the entry itself, so each item type decides how its views are filled.
     */
    public void bindItem(SparseViewHolder holder, int position) {
        ((ItemType) getItem(position)).bind(holder, position);
    }

    @Override
    public void bindFrame(SparseViewHolder holder, VideoFrame frame, int position) {
        // Storing the holder as the view's tag lets code that only has the view get back its
        // holder.
        holder.itemView.setTag(holder);
        ((TextView) holder.findView(R.id.fe)).setText((CharSequence) CommonUtil.formatTime(frame.getTimeStamp()));
        // The placeholder colour shows until the image at frame.getPath() loads, and centerCrop
        // fills the view without distorting the thumbnail.
        Glide.with(this.fragment).load(frame.getPath()).centerCrop().placeholder(R.color.cq).into((ImageView) holder.findView(R.id.fc));
    }

    public SparseViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // viewType must be a layout resource id; attachToRoot is false because RecyclerView
        // attaches the item view itself.
        return new SparseViewHolder(this.inflater.inflate(viewType, parent, false));
    }
}
