/*
 * Shows a horizontal row of square filter tiles and reports the user's choice through EventBus.
 * The adapter reads the fragment's selectedId while binding, so only the tile whose id matches has
 * a checked label. A tap stores the tile's id, rebinds the whole row and posts an IntProperty
 * select event carrying that id. The toolbar's cancel and done actions post their own IntProperty
 * events. Build the fragment with newInstance when an earlier choice should show as checked.
 */
package com.quaretix.video.app.ui.edit

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView

import butterknife.BindView

import com.quaretix.filter.config.IFilterId
import com.quaretix.video.R
import com.quaretix.video.app.TheApplication
import com.quaretix.video.app.frame.IntProperty
import com.quaretix.video.app.ui.base.BaseToolbarFragment
import com.quaretix.video.app.widget.ArrayRecyclerAdapter
import com.quaretix.video.app.widget.SparseViewHolder
import com.quaretix.video.util.CommonUtil
import com.quaretix.video.util.ScreenUtil

import org.greenrobot.eventbus.EventBus

class FilterFragment : BaseToolbarFragment(), View.OnClickListener {
    @BindView(R.id.ex) lateinit var mFilterRv : RecyclerView

    /**
     * Filter id whose label is checked; it is written by newInstance and onClick and read by
     * FilterAdapter on every bind.
     */
    private var selectedId = IFilterId.original
    companion object {
        private val TAG = CommonUtil.getClassName(FilterFragment::class.java)

        fun getLogTag() : String {
            return TAG
        }

        /**
         * The id is stored straight on the new instance, so the first bind already checks the
         * matching tile.
         */
        fun newInstance(selectedId: Int) : FilterFragment {
            val fragment = FilterFragment()
            fragment.selectedId = selectedId
            return fragment
        }
    }

    /**
     * Gives each tile half the spacing above and below it and the full spacing on its right; for
     * spacing 13, top and bottom are each 6 (integer division) and right is 13.
     */
    class FilterSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View,
                                             parent: RecyclerView, state: RecyclerView.State?) {
            with(outRect) {
                bottom = spacing / 2
                // Top takes the value just computed for bottom, so both vertical offsets are
                // equal.
                top = bottom
                right = spacing
            }
        }
    }

    private class FilterItem(private val filterId : Int, private val filterName : String,
                             private val iconRes: Int) {
        fun getId() : Int {
            return filterId
        }

        fun getName() : String {
            return filterName
        }

        fun getIconRes() : Int {
            return iconRes
        }
    }

    /**
     * Inner, so binding can compare against the fragment's selectedId and register the fragment
     * itself as the click listener.
     */
    private inner class FilterAdapter(context: Context, objects: List<FilterItem>, private val itemSize: Int)
        : ArrayRecyclerAdapter<FilterItem>(context, objects) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SparseViewHolder {
            val itemView = inflater.inflate(R.layout.b9, parent, false)
            // Each tile is forced square at the size passed in, whatever the item layout declares.
            with(itemView.layoutParams) {
                width = itemSize
                height = itemSize
            }
            return SparseViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: SparseViewHolder, position: Int) {
            val data = getItem(position)
            val iconView = holder.getView(R.id.fg) as ImageView
            val nameView = holder.getView(R.id.ff) as CheckedTextView
            nameView.isChecked = data.getId() == selectedId
            nameView.text = data.getName()
            iconView.setImageResource(data.getIconRes())
            // The tag carries the filter id, which onClick reads back to learn which tile was
            // tapped.
            holder.itemView.tag = data.getId()
            holder.itemView.setOnClickListener(this@FilterFragment)
        }
    }

    override fun getLayoutRes() : Int {
        return R.layout.b1
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val itemSpacing = ScreenUtil.dpToPx(6f)
        // The tile size comes from the RecyclerView's own layout height.
        val itemSize = mFilterRv.layoutParams.height
        with(mFilterRv) {
            // With clipToPadding off, the 16dp start padding only offsets the first tile, and
            // scrolled tiles draw into the padding area.
            setPadding(ScreenUtil.dpToPx(16f), 0, 0, 0)
            clipToPadding = false
            layoutManager = LinearLayoutManager(this@FilterFragment.context, LinearLayoutManager.HORIZONTAL,
                    false)
            addItemDecoration(FilterSpacingDecoration(itemSpacing))
            val items = ArrayList<FilterItem>()
            items.add(FilterItem(IFilterId.original, "Original", R.drawable.gt))
            items.add(FilterItem(IFilterId.in1, "IN1", R.drawable.gn))
            items.add(FilterItem(IFilterId.in2, "IN2", R.drawable.go))
            items.add(FilterItem(IFilterId.in3, "IN3", R.drawable.gp))
            items.add(FilterItem(IFilterId.in4, "IN4", R.drawable.gq))
            items.add(FilterItem(IFilterId.classic, "Classic", R.drawable.gk))
            items.add(FilterItem(IFilterId.light, "Light", R.drawable.gr))
            items.add(FilterItem(IFilterId.diamond, "Diamond", R.drawable.gl))
            items.add(FilterItem(IFilterId.friday, "Friday", R.drawable.gm))
            items.add(FilterItem(IFilterId.once, "Once", R.drawable.gs))
            items.add(FilterItem(IFilterId.story, "Story", R.drawable.g_))
            items.add(FilterItem(IFilterId.eva, "Eva", R.drawable.g4))
            items.add(FilterItem(IFilterId.mome, "Mome", R.drawable.g6))
            items.add(FilterItem(IFilterId.shine, "Shine", R.drawable.g9))
            items.add(FilterItem(IFilterId.wind, "Wind", R.drawable.gb))
            items.add(FilterItem(IFilterId.romance, "Romance", R.drawable.g8))
            items.add(FilterItem(IFilterId.echo, "Echo", R.drawable.g3))
            items.add(FilterItem(IFilterId.moment, "Moment", R.drawable.g7))
            items.add(FilterItem(IFilterId.time, "Time", R.drawable.ga))
            items.add(FilterItem(IFilterId.grass, "Grass", R.drawable.g5))
            // Tiles are the row height less one spacing; for a 120px row and 18px spacing they are
            // 102px square, which leaves room for the decoration's 9px above and 9px below.
            adapter = FilterAdapter(this@FilterFragment.context, items, itemSize - itemSpacing)
        }
    }

    override fun getTitle(): String {
        return TheApplication.get().getString(R.string.cv)
    }

    override fun handleCancel() {
        EventBus.getDefault().post(IntProperty(IntProperty.ACTION_CANCEL))
    }

    override fun handleDone() {
        EventBus.getDefault().post(IntProperty(IntProperty.ACTION_DONE))
    }

    override fun onClick(v: View) {
        selectedId = v.tag as Int
        // A full rebind is needed because the previously checked tile is not tracked, and only
        // rebinding clears its check.
        mFilterRv.adapter.notifyDataSetChanged()
        EventBus.getDefault().post(IntProperty(IntProperty.ACTION_SELECT, v.tag as Int))
    }
}
