/*
 * Drives a mixed list in which each item supplies its own view type and binding, and frame items
 * load their thumbnails through this adapter. onBindViewHolder hands the holder to the item's
 * bind, and a FrameViewModel's bind calls back into bindFrame, which starts a Glide Bitmap load
 * sized and cached as in the frame list. The view's default tag records which model it last
 * showed, so a load still running for that same model is not restarted.
 */
package com.quaretix.video.app.ui.edit.frame

import android.graphics.Bitmap
import android.support.v4.app.Fragment
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.Request
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.quaretix.media.model.MediaItem
import com.quaretix.video.R
import com.quaretix.video.app.frame.ItemType
import com.quaretix.video.app.frame.LayoutBinder
import com.quaretix.video.app.frame.VideoFrame
import com.quaretix.video.app.glide.BitmapFrameDecoder
import com.quaretix.video.app.glide.VideoFrameLoader
import com.quaretix.video.app.producer.FrameLoader
import com.quaretix.video.app.widget.ArrayRecyclerAdapter
import com.quaretix.video.app.widget.SparseViewHolder

class VideoFrameAdapter(
        private val mFragment: Fragment,
        list: List<ItemType<in SparseViewHolder>>
) : ArrayRecyclerAdapter<ItemType<in SparseViewHolder>>(mFragment.context, list), FrameLoader {
    /*视频加载*/
    private val modelLoader = VideoFrameLoader()
    private val frameDecoder = BitmapFrameDecoder(mFragment.context)
    private val imageWidth: Int = mFragment.resources.getDimensionPixelOffset(R.dimen.e3)
    private val imageHeight: Int = mFragment.resources.getDimensionPixelOffset(R.dimen.e2)

    /**
     * onCreateViewHolder inflates the view type as a layout resource, so each item's getViewType
     * must return a layout id.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).getViewType()
    }

    override fun onBindViewHolder(holder: SparseViewHolder, position: Int) {
        getItem(position).bind(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SparseViewHolder {
        return SparseViewHolder(inflater.inflate(viewType, parent, false))
    }

    override fun bindFrame(holder: SparseViewHolder, frame: VideoFrame, position: Int) {
        // The cast needs the item at position to be a FrameViewModel, as it is when the call comes
        // from that model's binder; any other item type throws ClassCastException.
        val frameViewModel = getItem(position) as FrameViewModel

        val view = holder.itemView as ImageView
        // This is an identity check, so it is true only when this view was last bound to this very
        // model object.
        val sameFrame = view.tag === frameViewModel
        view.setTag(frameViewModel)

        // Keep the request already attached to this view while it is still running
        val target = view.getTag(R.id.glide_tag) as? Request
        // A running request for this same frame is left in place, so rebinding the same view does
        // not restart its load; a recycled view bound to another frame loads the new one.
        if (sameFrame && target != null && target.isRunning) {
            return
        }
        Glide.with(mFragment)
                .using(modelLoader, Bitmap::class.java)
                .load(frame)
                .`as`(Bitmap::class.java)
                .decoder(frameDecoder)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .override(imageWidth, imageHeight)
                .placeholder(R.color.cq)
                .into(view)
    }

    /**
     * The lambda captures frame and frameLoader and forwards to bindFrame, so the loading logic
     * stays in the adapter that was passed in.
     */
    class FrameViewModel(val index: Int,
                         val cellCount: Int,
                         val element: MediaItem,
                         frame: VideoFrame,
                         frameLoader: FrameLoader
    ) : LayoutBinder<SparseViewHolder>(R.layout.be, { holder, position -> frameLoader.bindFrame(holder, frame, position) })

}
