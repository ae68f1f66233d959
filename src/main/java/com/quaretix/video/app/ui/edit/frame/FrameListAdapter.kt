/*
 * Shows a list of video frames as thumbnails, one ImageView per item. Each bind has Glide load the
 * VideoFrame through VideoFrameLoader and decode it to a Bitmap with BitmapFrameDecoder, sized to
 * two dimension resources read once at construction.
 */
package com.quaretix.video.app.ui.edit.frame

import android.graphics.Bitmap
import android.support.v4.app.Fragment
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.quaretix.video.R
import com.quaretix.video.app.frame.VideoFrame
import com.quaretix.video.app.glide.BitmapFrameDecoder
import com.quaretix.video.app.glide.VideoFrameLoader
import com.quaretix.video.app.widget.ArrayRecyclerAdapter
import com.quaretix.video.app.widget.SparseViewHolder

/**视频帧数据适配器*/
class FrameListAdapter(
        private val mFragment: Fragment,
        list: List<VideoFrame>
) : ArrayRecyclerAdapter<VideoFrame>(mFragment.context, list) {

    /*视频加载*/
    private val modelLoader = VideoFrameLoader()
    private val frameDecoder = BitmapFrameDecoder(mFragment.context)
    private val imageWidth: Int = mFragment.resources.getDimensionPixelOffset(R.dimen.e3)
    private val imageHeight: Int = mFragment.resources.getDimensionPixelOffset(R.dimen.e2)

    override fun onBindViewHolder(holder: SparseViewHolder, position: Int) {
        val frame = getItem(position)
        val view = holder.itemView as ImageView

        // Disk caching is off, so a frame that leaves the memory cache is decoded again; override
        // fixes the decoded size, and the color placeholder shows until the bitmap arrives.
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
     * The root view of R.layout.be must be an ImageView, because onBindViewHolder casts itemView
     * to one.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SparseViewHolder {
        return SparseViewHolder(inflater.inflate(R.layout.be, parent, false))
    }
}
