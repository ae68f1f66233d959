/*
 * Shows the clips in MediaQueue as a horizontal strip of thumbnail cells, one cell per 2.5 seconds
 * of video, placed between a half-screen spacer and a half-screen label with the total duration,
 * so at offset 0 the first cell starts at the middle of the screen. A hand drag is tracked as a
 * pixel offset, and when the strip settles that offset is turned into milliseconds through
 * timeScale and posted as SCROLL_END. Progress events move the strip the other way, either by
 * scrollBy or by a fling whose velocity is solved from the wanted distance. Taps select a whole
 * clip, which an item decoration outlines, and long presses post an event. createAdapter resets
 * totalWidth, timeScale and scrollOffset, so it must run before any offset is read.
 */
package com.quaretix.video.app.ui.edit

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.view.GestureDetectorCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView
import butterknife.BindView
import butterknife.OnClick
import com.quaretix.media.model.MediaItem
import com.quaretix.video.R
import com.quaretix.video.app.TheApplication
import com.quaretix.video.app.config.DimenUtils
import com.quaretix.video.app.frame.AnyProperty
import com.quaretix.video.app.frame.CountProperty
import com.quaretix.video.app.frame.ItemType
import com.quaretix.video.app.frame.LayoutBinder
import com.quaretix.video.app.frame.ProgressProperty
import com.quaretix.video.app.frame.VideoFrame
import com.quaretix.video.app.glide.MediaQueue
import com.quaretix.video.app.ui.base.BaseFragment
import com.quaretix.video.app.ui.edit.frame.VideoFrameAdapter
import com.quaretix.video.app.ui.edit.frame.VideoFrameAdapter.FrameViewModel
import com.quaretix.video.app.ui.home.SelectorActivity
import com.quaretix.video.app.widget.SparseViewHolder
import com.quaretix.video.util.CommonUtil
import com.quaretix.video.util.Logger
import com.quaretix.video.util.ScreenUtil
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.max
import kotlin.properties.Delegates
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FrameStripFragment : BaseFragment() {

    @BindView(R.id.fb) lateinit var mAddVideoView: View
    @BindView(R.id.f5) lateinit var mStripRv: RecyclerView

    /**
     * Platform scroll friction. calcFlingVelocity multiplies it by physicalCoeff, in the same way
     * the scroller does.
     */
    private val scrollFriction = ViewConfiguration.getScrollFriction()
    /**
     * Reading gestureDetector before setupFrameList assigns it throws IllegalStateException,
     * because the delegate is notNull.
     */
    private val gestureDelegate = Delegates.notNull<GestureDetectorCompat>()
    private var gestureDetector by gestureDelegate

    /**
     * Pixels scrolled from the start of the strip, kept in the range 0..totalWidth. createAdapter
     * sets it back to 0, and progress events set it directly.
     */
    private var scrollOffset = 0
    private var totalWidth = 0f
    /**
     * True from the start of a user drag until the list goes idle. Only while it is true does
     * onScrolled add dx, so scrolls started by progress events are not counted twice.
     */
    private var scrolling = false
    /**
     * Milliseconds of video per pixel of cells and gaps, used to turn scrollOffset into a time.
     */
    private var timeScale = 0.0
    /**
     * Holds the MediaItem itself, not a cell, so every cell of the chosen clip is outlined.
     */
    private var selectedFrame: MediaItem? = null
    private var minFlingVelocity = 0
    private var physicalCoeff = 0F

    override fun getLayoutRes() = R.layout.b3

    /**
     * Each returned item is appended to the queue, and the adapter is rebuilt from a fresh
     * snapshot, so the totals include the new clips. A cancelled result or null data changes
     * nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_SELECT && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                data.getParcelableArrayListExtra<MediaItem>(SelectorActivity.RESULT_LIST)
                        ?.let {
                            for (item in it) {
                                MediaQueue.instance.add(item)
                            }
                            mStripRv.adapter = createAdapter(MediaQueue.instance.snapshot())
                            DimenUtils.postEvent(AnyProperty(AnyProperty.VIDEO_ADDED))
                        }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * With an empty queue only the add view is hidden. No layout manager, adapter, touch listeners
     * or EventBus registration are set up.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val snapshot = MediaQueue.instance.snapshot()
        if (snapshot.isEmpty()) {
            mAddVideoView.visibility = View.GONE
        } else {
            if (TheApplication.getBoolean(FRAME_FIRST_USE_KEY, true)) {
                // The flag is stored as false before the tip shows, so the tip appears once per
                // install.
                TheApplication.putBoolean(FRAME_FIRST_USE_KEY, false)
                DimenUtils.showTip(DimenUtils.string(R.string.eo), context, mStripRv)
            }

            minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity
            // Physical deceleration coefficient in pixels, built the same way as the platform
            // scroller: gravity in inches per second squared times 160 dpi times density, with
            // 0.84 as the friction scale. calcFlingVelocity depends on this product matching the
            // scroller's own.
            physicalCoeff = resources.displayMetrics.density * 160F * 386.0878F * 0.84F

            mStripRv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            mStripRv.adapter = createAdapter(snapshot)

            setupFrameList()

            EventBus.getDefault().register(this)
        }
    }

    /**
     * Fling velocity that makes the list travel the given distance (inverse of the scroller's spline).
     */
    private fun calcFlingVelocity(distance: Float): Int {
        // Inverts the scroller's fling spline: distance = friction * physicalCoeff * (v *
        // FLING_RATIO / (friction * physicalCoeff))^(DECAY_RATE / (DECAY_RATE - 1)), solved here
        // for v. The result is rounded up, so the fling lands at or past the wanted distance,
        // never short.
        return ceil(Math.pow(Math.E, (DECAY_RATE - 1.0) / DECAY_RATE * ln((distance / (scrollFriction * physicalCoeff)).toDouble())) *
                (scrollFriction * physicalCoeff) / FLING_RATIO).toInt()
    }

    private fun createAdapter(data: List<MediaItem>): VideoFrameAdapter {
        val items = arrayListOf<ItemType<in SparseViewHolder>>()
        val adapter = VideoFrameAdapter(this, items)

        // Width of one gap view between clips, counted into totalWidth.
        val gapWidth = DimenUtils.dimen(R.dimen.e1)

        val splitWidth = ScreenUtil.getScreenWidth() / 2
        // leading spacer, half a screen wide
        items.add(LayoutBinder(R.layout.bd) { holder, _ ->
            holder.itemView.layoutParams = ViewGroup.LayoutParams(splitWidth, 1)
        })

        var gapCount = 0
        // The label binder below captures this var and reads it when it binds, after the loop has
        // summed every clip.
        var videoTime = 0L
        var frameCount = 0

        for ((index, media) in data.withIndex()) {
            val path = media.path
            val startTime = media.startTime
            val duration = media.endTime - media.startTime

            // Rounds up, so a partial cell still gets a thumbnail. For example, 6000 ms gives 2
            // remainder 1000, so 3 cells, while 5000 ms gives exactly 2. A clip of zero duration
            // gets no cells.
            val count = if (duration % GRID_TIME == 0L) {
                (duration / GRID_TIME).toInt()
            } else {
                (duration / GRID_TIME).toInt() + 1
            }

            val frameWidth = resources.getDimensionPixelOffset(R.dimen.e3)
            val frameHeight = resources.getDimensionPixelOffset(R.dimen.e2)
            // Each cell shows the frame at startTime plus its index times GRID_TIME. With
            // startTime 1000, cell 2 shows 6000 ms.
            val models = (0..count-1).map {
                FrameViewModel(it, count, media, VideoFrame(
                        frameWidth,
                        frameHeight,
                        it * GRID_TIME + startTime,
                        path
                ), adapter)
            }

            // Gaps go only between clips, so n clips give n-1 gaps, each counted for totalWidth.
            if (data.size > 1 && index > 0) {
                gapCount += 1
                items.add(LayoutBinder(R.layout.bb) { _, _ -> })
            }

            items.addAll(models)

            videoTime += duration
            frameCount += count
        }

        // trailing label with the total duration, half a screen wide
        items.add(LayoutBinder(R.layout.bc) { holder, _ ->
            (holder.itemView as? TextView)?.let {
                it.layoutParams = ViewGroup.LayoutParams(splitWidth, ViewGroup.LayoutParams.MATCH_PARENT)
                it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
                it.setTextColor(resources.getColor(R.color.co))
                it.setPadding(DimenUtils.dp(5), 0, 0, 0)
                it.gravity = Gravity.CENTER_VERTICAL
                it.text = CommonUtil.formatDuration(videoTime)
            }
        })
        // Counts only cells and gaps, not the spacer or the label. For example, 3 cells of 60 px
        // and 1 gap of 4 px give 184 px.
        totalWidth = resources.getDimension(R.dimen.e3) * frameCount + gapCount * gapWidth
        // Continuing the example, 7000 ms over 184 px gives about 38.04 ms per pixel.
        timeScale = (videoTime / totalWidth).toDouble()
        scrollOffset = 0
        Logger.info(TAG, "Total time: $videoTime")

        return adapter
    }

    /**
     * True only while a clip is selected. onBackPressed then clears that selection and posts the
     * cancel event.
     */
    override fun isCancelable() = selectedFrame != null

    override fun onBackPressed() {
        clearSelection(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Returns whether a selection existed. post=true sends SELECTION_CANCELED, used for back and
     * tap. The default sends SELECTION_RESET, used when a progress event arrives.
     * notifyDataSetChanged makes the decoration redraw without the outline.
     */
    private fun clearSelection(post: Boolean = false): Boolean {
        if (selectedFrame != null) {
            selectedFrame = null
            mStripRv.adapter.notifyDataSetChanged()
            if (post) DimenUtils.postEvent(AnyProperty(AnyProperty.SELECTION_CANCELED))
            else DimenUtils.postEvent(AnyProperty(AnyProperty.SELECTION_RESET))
            return true
        }
        return false
    }

    private fun setupFrameList() {
        gestureDetector = GestureDetectorCompat(context, gestureListener)
        // The listener's result becomes the touch result. When it is true, the RecyclerView does
        // not handle that event itself.
        mStripRv.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }

        mStripRv.addOnScrollListener(scrollListener)
        mStripRv.addItemDecoration(
                object : RecyclerView.ItemDecoration() {

                    // Stroke-only, 1 dp wide, so only the outline of the selected clip is drawn
                    // over the thumbnails.
                    private val paint = Paint(Paint.DITHER_FLAG or Paint.ANTI_ALIAS_FLAG).apply {
                        color = 0xFFFFED00.toInt()
                        strokeWidth = DimenUtils.dp(1).toFloat()
                        style = Paint.Style.STROKE
                    }
                    private val rect = Rect()
                    private val path = Path()

                    // Draws over the children. Consecutive cells of the selected clip join into
                    // one box: the first cell is open on the right, the last is open on the left,
                    // and the middle cells get only top and bottom edges.
                    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State?) {
                        // Paired with the restore at the end, so the canvas state is unchanged for
                        // later drawing.
                        c.save()

                        for (child in (0..parent.childCount - 1).map { parent.getChildAt(it) }) {
                            val holder = parent.getChildViewHolder(child)
                            val tag = holder.itemView.tag

                            if (holder.itemViewType == R.layout.be && tag is VideoFrameAdapter.FrameViewModel
                                    && tag.element == selectedFrame) {
                                // Gives the child's bounds in parent coordinates, including its
                                // margins and decoration insets.
                                parent.getDecoratedBoundsWithMargins(child, rect)

                                path.reset()

                                // cellCount is the clip's number of cells, which is the
                                // second argument given to FrameViewModel. So a value of 1 means
                                // the clip has only one cell.
                                if (tag.cellCount == 1) { //单张帧的时候只需要绘制一个环绕的rect
                                    path.addRect(
                                            rect.left.toFloat(),
                                            rect.top.toFloat(),
                                            rect.right.toFloat(),
                                            rect.bottom.toFloat(),
                                            Path.Direction.CW
                                    )
                                } else {
                                    when (tag.index) {
                                        // draw right open.
                                        0 -> {
                                            path.moveTo(rect.right.toFloat(), rect.bottom.toFloat())
                                            path.lineTo(rect.left.toFloat(), rect.bottom.toFloat())
                                            path.lineTo(rect.left.toFloat(), rect.top.toFloat())
                                            path.lineTo(rect.right.toFloat(), rect.top.toFloat())
                                        }
                                        // draw left open.
                                        tag.cellCount - 1 -> {
                                            path.moveTo(rect.left.toFloat(), rect.bottom.toFloat())
                                            path.lineTo(rect.right.toFloat(), rect.bottom.toFloat())
                                            path.lineTo(rect.right.toFloat(), rect.top.toFloat())
                                            path.lineTo(rect.left.toFloat(), rect.top.toFloat())
                                        }
                                        // draw left and right open.
                                        else -> {
                                            path.moveTo(rect.left.toFloat(), rect.top.toFloat())
                                            path.lineTo(rect.right.toFloat(), rect.top.toFloat())

                                            // moveTo starts a second subpath, so no line joins the
                                            // top edge to the bottom edge.
                                            path.moveTo(rect.left.toFloat(), rect.bottom.toFloat())
                                            path.lineTo(rect.right.toFloat(), rect.bottom.toFloat())
                                        }
                                    }
                                }
                                c.drawPath(path, paint)
                            }
                        }

                        c.restore()
                    }
                }
        )
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(rv: RecyclerView?, dx: Int, dy: Int) {
            if (scrolling) {
                // Clamped at both ends. For example, an offset of 10 with dx -30 becomes 0.
                scrollOffset += dx
                if (scrollOffset < 0) scrollOffset = 0
                else if (scrollOffset > totalWidth) scrollOffset = totalWidth.toInt()
            }
        }

        override fun onScrollStateChanged(rv: RecyclerView?, state: Int) {
            if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
                scrolling = true
                // Posted straight to EventBus, unlike the DimenUtils.postEvent calls used for
                // selection events.
                EventBus.getDefault().post(CountProperty(CountProperty.SCROLL_START))
            }
            if (scrolling && state == RecyclerView.SCROLL_STATE_IDLE) {
                scrolling = false
                // Carries the settled offset in milliseconds. With the example above, 92 px times
                // 38.04 ms per pixel rounds to 3500 ms.
                EventBus.getDefault().post(
                        CountProperty(
                                CountProperty.SCROLL_END,
                                Math.round(scrollOffset * timeScale).toInt()
                        )
                )
            }
        }
    }

    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // Claims the gesture only when the press lands on a frame cell. Otherwise the detector
            // returns false and the RecyclerView's own handling still runs. A new press tracks
            // scroll offsets again after a long press took the listener off.
            mStripRv.removeOnScrollListener(scrollListener)
            // Removing the listener first keeps a single registration, so dx is never added twice
            // for one scroll.
            mStripRv.addOnScrollListener(scrollListener)
            return mStripRv.findChildViewUnder(e.x, e.y)
                    ?.let { mStripRv.getChildViewHolder(it)?.itemViewType == R.layout.be }
                    ?: false
        }

        // Stops any fling and ends drag tracking first. A tap on a cell while a clip is selected
        // only clears that selection. Otherwise the tapped cell's clip becomes selected. A tap
        // outside the cells returns false.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            scrolling = false
            mStripRv.stopScroll()
            return mStripRv.findChildViewUnder(e.x, e.y)
                    ?.let { mStripRv.getChildViewHolder(it) }
                    ?.takeIf { it.itemViewType == R.layout.be }
                    ?.let {
                        if (!clearSelection(true)) {
                            val vm = it.itemView.tag as FrameViewModel
                            selectedFrame = vm.element
                            mStripRv.adapter.notifyDataSetChanged()

                            DimenUtils.postEvent(AnyProperty(AnyProperty.FRAME_SELECTED, vm.element))
                        }
                        true
                    } ?: false
        }

        override fun onLongPress(e: MotionEvent) {
            scrolling = false
            // The drag that follows a long press is not tracked: the listener is off until the
            // next press goes down.
            mStripRv.removeOnScrollListener(scrollListener)
            mStripRv.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)

            DimenUtils.postEvent(AnyProperty(AnyProperty.LONG_PRESS))
        }
    }

    /**
     * Runs on the main thread. Every progress event first clears any selection with
     * SELECTION_RESET.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProgressEvent(event: ProgressProperty) {
        clearSelection()
        when (event.type) {
            ProgressProperty.RESET -> {
                // Set directly, because scrolling is false and onScrolled will not count this
                // jump.
                scrollOffset = 0

                mStripRv.stopScroll()
                mStripRv.scrollToPosition(0)
            }
            ProgressProperty.PROGRESS -> {
                val progress = event.value.progress
                // Target pixel for the progress, rounded up. For example, 184 px at 0.5 gives 92.
                val scrollx = ceil((totalWidth * progress).toDouble()).toInt()
                val dx = (scrollx - scrollOffset)
                Logger.debug(
                        "EditMainActivity", "scrollx $scrollOffset dx $dx progress $progress"
                )

                // From offset 0 the strip jumps straight to the target. Moving forward from
                // elsewhere flings, so the strip glides, and moving back jumps with scrollBy.
                if (scrollOffset == 0) {
                    mStripRv.scrollBy(scrollx, 0)
                } else if (dx > 0) {
                    // Worked number: when dx equals scrollFriction times physicalCoeff, the
                    // logarithm is 0, so the velocity is that product divided by 0.35, rounded up.
                    // It is never below the minimum fling velocity.
                    val velocity = calcFlingVelocity(dx.toFloat())
                    mStripRv.fling(max(minFlingVelocity, velocity), 0)
                } else {
                    mStripRv.scrollBy(dx, 0)
                }
                // Stored as the target whatever point the fling actually reaches, since onScrolled
                // ignores scrolls that are not drags.
                scrollOffset = scrollx
            }
            ProgressProperty.END -> {
                // Jumps to the last adapter item, which is the duration label.
                scrollOffset = totalWidth.toInt()
                mStripRv.stopScroll()
                mStripRv.scrollToPosition(mStripRv.adapter.itemCount - 1)
            }
        }
    }

    @OnClick
    fun addedVideo() {
        // The result returns to onActivityResult under REQUEST_SELECT.
        SelectorActivity.startForResult(this, REQUEST_SELECT)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSortEvent(event: AnyProperty) {
        // On SORTED the strip is rebuilt in the queue's new order. An empty queue hides the add
        // view and empties the current adapter instead.
        if (event.type == AnyProperty.SORTED) {
            MediaQueue.instance.snapshot()
                    .apply {
                        if (isEmpty()) {
                            mAddVideoView.visibility = View.GONE
                            (mStripRv.adapter as VideoFrameAdapter).clear()
                        } else {
                            mStripRv.adapter = createAdapter(this)
                        }
                    }
        }
    }

    companion object {

        /**
         * Tag used for this fragment's log lines.
         */
        val TAG = CommonUtil.getClassName(FrameStripFragment::class.java)

        /**
         * Must match the check in onActivityResult so that selector results are handled here.
         */
        private const val REQUEST_SELECT = 16
        /**
         * Key of the stored boolean that shows the first-use tip only once.
         */
        private const val FRAME_FIRST_USE_KEY = "frame_first_use"

        // milliseconds of video covered by one frame cell
        private const val GRID_TIME = 2500L

        fun newInstance(): FrameStripFragment {
            return FrameStripFragment()
        }

        /**
         * Exponent of the fling spline, ln(0.78) / ln(0.9), about 2.36. calcFlingVelocity divides
         * by it, so it must stay non-zero.
         */
        val DECAY_RATE = (ln(0.78) / ln(0.9)).toFloat()

        /**
         * The 0.35 factor of the fling spline. calcFlingVelocity divides by it to get the
         * velocity.
         */
        const val FLING_RATIO = 0.35f
    }
}
