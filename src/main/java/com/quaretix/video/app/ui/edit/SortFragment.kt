/*
 * Lets the user reorder, remove and add the clips held in MediaQueue, using a horizontal
 * RecyclerView of frame items followed by one trailing R.layout.b7 item. onViewCreated copies the
 * queue into items, builds the adapter list in queue order and attaches a decoration and an
 * ItemTouchHelper whose drags start only from onItemLongClick. Each swap, removal, undo and
 * addition is applied to both the adapter and MediaQueue at the same position, so adapter position
 * i must keep matching queue index i. Cancel puts the saved copy back into the queue, while Done
 * leaves the edited queue in place.
 */
package com.quaretix.video.app.ui.edit

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View

import butterknife.BindView

import com.quaretix.media.model.MediaItem
import com.quaretix.video.R
import com.quaretix.video.app.TheApplication
import com.quaretix.video.app.config.dpToPx
import com.quaretix.video.app.config.drawable
import com.quaretix.video.app.config.postEvent
import com.quaretix.video.app.config.showTip
import com.quaretix.video.app.config.string
import com.quaretix.video.app.frame.AnyProperty
import com.quaretix.video.app.frame.ItemType
import com.quaretix.video.app.frame.LayoutBinder
import com.quaretix.video.app.frame.VideoFrame
import com.quaretix.video.app.glide.MediaQueue
import com.quaretix.video.app.producer.FrameLoader
import com.quaretix.video.app.ui.base.BaseToolbarFragment
import com.quaretix.video.app.ui.edit.frame.FrameAdapter as VideoSortAdapter
import com.quaretix.video.app.ui.edit.frame.FrameAdapter.FrameItem
import com.quaretix.video.app.ui.home.SelectorActivity
import com.quaretix.video.app.widget.SparseViewHolder
import com.quaretix.video.util.CommonUtil

class SortFragment : BaseToolbarFragment() {

    companion object {
        private val TAG = CommonUtil.getClassName(SortFragment::class.java)

        fun getTag(): String = TAG

        fun newInstance() = SortFragment()

        /**
         * Request code for the picker that mItemClickListener starts; onActivityResult only
         * handles results carrying this code.
         */
        private const val REQUEST_CODE_PICK = 0x10


        /**
         * Preference key for the one-time tip. It is stored as false before the tip is shown, so
         * the tip appears on the first visit only.
         */
        private const val SORT_FIRST_USE_KEY = "sort_first_use"

    }

    @BindView(R.id.f6)
    lateinit var mSortRv: RecyclerView

    /**
     * Copy of the queue taken when the view is created; handleCancel restores the queue from it.
     */
    private val items = ArrayList<MediaItem>()
    /**
     * Assigned only in onViewCreated, which returns early on an empty queue; reading it while
     * unassigned throws IllegalStateException.
     */
    private var mAdapter by kotlin.properties.Delegates.notNull<VideoSortAdapter>()
    private var mItemTouchHelper by kotlin.properties.Delegates.notNull<ItemTouchHelper>()

    override fun getLayoutRes(): Int {
        return R.layout.b4
    }

    /**
     * Each picked item is appended to the queue and inserted at itemCount - 1, which keeps adapter
     * and queue positions aligned. For example, with three frames plus the trailing item,
     * itemCount is 4 and the new frame lands at position 3.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_PICK && resultCode == Activity.RESULT_OK) {
            // A null intent or a missing extra gives a null list, and nothing is added.
            val list: List<MediaItem>? = data?.getParcelableArrayListExtra(SelectorActivity.RESULT_LIST)
            list?.forEach {
                MediaQueue.instance.add(it)
                // Insert before the trailing "add" item
                mAdapter.addItem(FrameItem(VideoFrame(it.width, it.height, it.endTime - it.startTime,
                        it.mediaPath), mAdapter as FrameLoader, it, mItemClickListener, mItemLongClickListener), mAdapter.itemCount - 1)
            }
        } else
            super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mediaList = MediaQueue.instance.snapshot()

        // With no clips, no adapter, decoration or touch helper is set up.
        if (mediaList.isEmpty())
            return

        if (TheApplication.getBoolean(SORT_FIRST_USE_KEY, true)) {
            TheApplication.putBoolean(SORT_FIRST_USE_KEY, false)

            // The tip is anchored 12dp to the right of and 64dp below the list's top-left corner
            // on screen.
            val location = IntArray(2)
            mSortRv.getLocationOnScreen(location)
            val x = location[0] + 12.dpToPx()
            val y = location[1] + 64.dpToPx()

            val pos = Point(x, y)
            val msg = R.string.en.string()
            showTip(msg, context, pos)
        }
        items.clear()
        items.addAll(mediaList)
        val paddingSize = 8.dpToPx()
        val list = ArrayList<ItemType<in SparseViewHolder>>()
        val adapter = VideoSortAdapter(this, list)
        // One frame item per queue entry, in queue order, so adapter position i matches queue
        // index i.
        mediaList.forEach {
            list.add(FrameItem(VideoFrame(it.width, it.height, it.endTime - it.startTime, it.mediaPath),
                    adapter as FrameLoader, it, mItemClickListener, mItemLongClickListener))
        }
        // Trailing item that stays last: canDropOver refuses it as a drop target and
        // getMovementFlags gives it no movement.
        list.add(LayoutBinder(R.layout.b7) { holder, _ ->
            with(holder.itemView) {
                setOnClickListener(mItemClickListener)
            }
        })

        mAdapter = adapter
        mSortRv.adapter = mAdapter
        mSortRv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        mSortRv.addItemDecoration(object : RecyclerView.ItemDecoration() {
            private val SORT_DRAWABLE = R.drawable.fh.drawable()

            val tmpRect = Rect()

            override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
                // Leaves a gap of paddingSize to the right of every item; the drag handle is drawn
                // centred on the right edge of this gap.
                outRect?.right = paddingSize
            }

            // Draws a drag handle over each movable frame while nothing is being dragged
            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State?) {
                // The handles are hidden while a drag is in progress. onItemLongClick sets
                // isDragging and clearView resets it.
                if (!isDragging) {
                    c.save()
                    (0..parent.childCount - 1).map { parent.getChildAt(it) }.forEach {
                        val holder = parent.getChildViewHolder(it)
                        if (holder.itemViewType == R.layout.b8) {
                            parent.getDecoratedBoundsWithMargins(it, tmpRect)
                            val resIdDraw = SORT_DRAWABLE
                            val dx = resIdDraw.intrinsicWidth / 2
                            val dy = resIdDraw.intrinsicHeight / 2
                            // Centres the handle horizontally on tmpRect.right - paddingSize and
                            // vertically on half the list's top padding. For example, a 24px-wide
                            // handle gives dx = 12, so it spans from that x minus 12 to that x
                            // plus 12.
                            resIdDraw.setBounds(tmpRect.right - paddingSize - dx,
                                    tmpRect.top + parent.paddingTop / 2 - dy,
                                    tmpRect.right - paddingSize + dx,
                                    tmpRect.top + parent.paddingTop / 2 + dy)
                            resIdDraw.draw(c)
                        }
                    }
                    c.restore()
                }
            }

        })

        // Items can be dragged left and right only; swipe directions are 0, so onSwiped is never
        // triggered.
        val callback = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT, 0) {

            // Drags are started only by onItemLongClick through startDrag.
            override fun isLongPressDragEnabled(): Boolean {
                return false
            }

            override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                if (target.itemViewType == R.layout.b7)
                    return false
                return true
            }

            // Only frames of the same view type can trade places. The queue is swapped along with
            // the adapter so their orders stay identical.
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                if (viewHolder.itemViewType != target.itemViewType)
                    return false
                adapter.swapItems(viewHolder.adapterPosition, target.adapterPosition)
                MediaQueue.instance.swap(viewHolder.adapterPosition, target.adapterPosition)
                return true
            }

            // Only R.layout.b8 frames can move; any other view type gets no movement flags.
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                if (viewHolder.itemViewType == R.layout.b8)
                    return super.getMovementFlags(recyclerView, viewHolder)
                return 0
            }

            override fun onChildDraw(c: Canvas?, recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                // A frame is drawn 1.2 times larger while the finger is actively dragging it;
                // clearView restores the normal scale.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && isCurrentlyActive) {
                    ViewCompat.setScaleX(viewHolder.itemView, 1.2f)
                    ViewCompat.setScaleY(viewHolder.itemView, 1.2f)
                }
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }

            // Runs when a drag ends. It resets the scale and clears isDragging, so the decoration
            // draws the handles again.
            override fun clearView(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder) {
                ViewCompat.setScaleX(viewHolder.itemView, 1.0f)
                ViewCompat.setScaleY(viewHolder.itemView, 1.0f)
                isDragging = false
                super.clearView(recyclerView, viewHolder)
            }


            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }

        }
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper.attachToRecyclerView(mSortRv)

    }

    /**
     * Undo re-inserts the removed frame at its old position in both the adapter and the queue. The
     * Snackbar is attached to the grandparent of v.
     */
    fun showUndoSnackbar(v: View, item: FrameItem, position: Int) {
        Snackbar.make(v.parent.parent as View,
                R.string.cc, Snackbar.LENGTH_SHORT)
                .setAction(R.string.b4) {
                    mAdapter.addItem(item, position)
                    MediaQueue.instance.insertAt(position, item.element)
                }
                .show()
    }

    /**
     * Always returns true, so the long click is consumed even for items that cannot be dragged.
     */
    fun onItemLongClick(holder: SparseViewHolder): Boolean {
        if (holder.itemViewType == R.layout.b8) {
            AnyProperty(AnyProperty.DRAG_START).postEvent()
            mItemTouchHelper.startDrag(holder)
            isDragging = true
        }
        return true
    }

    private val mItemClickListener = View.OnClickListener { v ->
        when (v.id) {
            // Opens the picker; its result arrives in onActivityResult.
            R.id.fb -> {
                SelectorActivity.startForResult(this, REQUEST_CODE_PICK)
            }
            // The view's tag holds its view holder, which supplies the position to remove from
            // both the adapter and the queue.
            R.id.fd -> {
                val holder = v.tag as? SparseViewHolder
                if (holder != null) {
                    val position = holder.adapterPosition
                    val item = mAdapter.removeItem(position) as? FrameItem
                    // The queue entry is removed even when the adapter item is not a FrameItem;
                    // undo is offered only when it is one.
                    MediaQueue.instance.removeAt(position)
                    if (item != null) {
                        showUndoSnackbar(holder.itemView, item, position)
                    }
                }
            }
        }
    }
    private val mItemLongClickListener = View.OnLongClickListener { v ->
        onItemLongClick(v.tag as SparseViewHolder)
    }

    override fun getTitle() = R.string.d0.string()

    /**
     * Discards every reorder, addition and removal by putting the copy taken in onViewCreated back
     * into the queue.
     */
    override fun handleCancel() {
        MediaQueue.instance.replaceAll(items)
        AnyProperty(AnyProperty.CANCEL).postEvent()
    }

    override fun handleDone() {
        AnyProperty(AnyProperty.DONE).postEvent()
    }

    /**
     * Shared by onItemLongClick, the decoration's onDraw and the touch callback's clearView.
     */
    private var isDragging = false
}
