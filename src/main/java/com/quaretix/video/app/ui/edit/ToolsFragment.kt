/*
 * Shows a horizontal row of five tool buttons. Tapping an enabled button logs an analytics event
 * and posts an EventBus event for the matching tool. The PlaybackConfig given to newInstance
 * decides which buttons show their indicator. ToolAdapter decides once, at creation, whether the
 * buttons are enabled: if MediaQueue is empty, every button is dimmed and a tap only shows a
 * toast.
 */
package com.quaretix.video.app.ui.edit

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import butterknife.BindView

import com.quaretix.filter.config.IFilterId
import com.quaretix.video.R
import com.quaretix.video.app.TheApplication
import com.quaretix.video.app.config.Analytics
import com.quaretix.video.app.frame.ClipProperty
import com.quaretix.video.app.frame.FloatProperty
import com.quaretix.video.app.frame.IntProperty
import com.quaretix.video.app.frame.ItemProperty
import com.quaretix.video.app.frame.PlaybackConfig
import com.quaretix.video.app.frame.StatusProperty
import com.quaretix.video.app.glide.MediaQueue
import com.quaretix.video.app.ui.base.BaseFragment
import com.quaretix.video.app.widget.ArrayRecyclerAdapter
import com.quaretix.video.app.widget.SparseViewHolder
import com.quaretix.video.util.CommonUtil
import com.quaretix.video.util.ScreenUtil

import org.greenrobot.eventbus.EventBus

class ToolsFragment : BaseFragment(), View.OnClickListener {
    companion object {
        private val TAG = CommonUtil.getClassName(ToolsFragment::class.java)

        fun getTag(): String = TAG

        /**
         * The state is kept in a field; a null state leaves every button unmarked.
         */
        fun newInstance(state: PlaybackConfig?) =
                ToolsFragment().apply {
                    mState = state
                }
    }

    private var mState: PlaybackConfig? = null

    @BindView(R.id.em)
    lateinit var mToolsRv: RecyclerView

    override fun getLayoutRes(): Int {
        return R.layout.aw
    }

    /**
     * Keyed by view id. The LinkedHashMap keeps insertion order, which becomes the display order:
     * p, t, q, n, o.
     */
    private val mButtons = LinkedHashMap<Int, ToolButton>()

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mToolsRv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        mButtons.put(R.id.p, ToolButton(R.id.p, R.string.cw, R.drawable.eu))
        mButtons.put(R.id.t, ToolButton(R.id.t, R.string.d1, R.drawable.ew))
        mButtons.put(R.id.q, ToolButton(R.id.q, R.string.cy, R.drawable.ev))
        mButtons.put(R.id.n, ToolButton(R.id.n, R.string.cs, R.drawable.es))
        mButtons.put(R.id.o, ToolButton(R.id.o, R.string.cv, R.drawable.et))

        // The checked flags must be set before the adapter binds, because binding reads them to
        // show or hide each indicator.
        updateButtons()

        mToolsRv.adapter = ToolAdapter(context, mButtons.values.toList())
    }

    // Marks the tools whose settings differ from the defaults
    private fun updateButtons() {
        mState?.let {
            if (it.mirrored) {
                mButtons[R.id.n]?.checked = true
            }
            if (it.trimmed) {
                mButtons[R.id.t]?.checked = true
            }
            // A filterId of 1 leaves this tool unmarked. Any other value marks it.
            if (it.filterId != IFilterId.original) {
                mButtons[R.id.o]?.checked = true
            }
            if (it.item != null) {
                mButtons[R.id.q]?.checked = true
            }
            // A fitMode of 0 is treated as the default and leaves the button unmarked.
            if (it.fitMode != 0) {
                mButtons[R.id.p]?.checked = true
            }
        }
    }

    override fun isCancelable(): Boolean {
        return false
    }

    override fun onClick(v: View) {
        // The adapter sets each item's tag to its isEnabled value. A false value or a non-Boolean
        // tag falls through to the toast.
        val enabled = v.tag
        if (enabled is Boolean && enabled) {
            when (v.id) {
                R.id.n -> {
                    Analytics.instance.logEvent("ToolBar", "Blur")
                    EventBus.getDefault().post(FloatProperty(FloatProperty.OPEN_BLUR))
                }
                R.id.o -> {
                    Analytics.instance.logEvent("ToolBar", "Filter")
                    EventBus.getDefault().post(IntProperty(IntProperty.OPEN_FILTER))
                }
                R.id.p -> {
                    Analytics.instance.logEvent("ToolBar", "Fit")
                    EventBus.getDefault().post(StatusProperty(StatusProperty.OPEN_FIT))
                }
                R.id.q -> {
                    Analytics.instance.logEvent("ToolBar", "Music")
                    EventBus.getDefault().post(ItemProperty(ItemProperty.OPEN_MUSIC))
                }
                R.id.t -> {
                    Analytics.instance.logEvent("ToolBar", "Trim")
                    EventBus.getDefault().post(ClipProperty(ClipProperty.OPEN_TRIM))
                }
            }
        } else {
            ScreenUtil.showToast(TheApplication.getInstance(), R.string.bz)
        }
    }

    private class ToolButton(val id: Int, val titleRes: Int, val iconRes: Int) {
        var checked = false
    }

    private inner class ToolAdapter(context: Context, objects: List<ToolButton>) :
        ArrayRecyclerAdapter<ToolButton>(context, objects) {
        /**
         * One fifth of the screen width, so the five buttons fill the row. For example, a 1080px
         * screen gives 216px items and 144px indicators.
         */
        private val itemWidth: Int = Math.round(ScreenUtil.getScreenWidth() / 5F)

        /**
         * Read only once, when the adapter is created; later changes to the queue do not re-enable
         * or disable the buttons.
         */
        private val isEnabled = !MediaQueue.instance.isEmpty()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SparseViewHolder {
            val view = inflater.inflate(R.layout.ba, parent, false)
            return SparseViewHolder(view)
        }

        override fun onBindViewHolder(holder: SparseViewHolder, position: Int) {
            val button = getItem(position)
            holder.findView<TextView>(R.id.fj).apply {
                setText(button.titleRes)
                alpha = if (this@ToolAdapter.isEnabled) 1F else 0.5F
                setCompoundDrawablesWithIntrinsicBounds(0, button.iconRes, 0, 0)
                // mutate() keeps this alpha change from affecting other users of the same
                // drawable. The icon uses 148 of 255 when enabled and 50 when disabled.
                compoundDrawables[1].mutate().alpha = if (this@ToolAdapter.isEnabled) 148 else 50
            }
            holder.findView<View>(R.id.fk).apply {
                // The indicator is two thirds of the item width and is kept in the layout while
                // hidden, so the rows stay aligned.
                layoutParams.width = itemWidth * 2 / 3
                visibility = if (button.checked) View.VISIBLE else View.INVISIBLE
            }
            holder.itemView.apply {
                layoutParams.width = itemWidth
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                // The item takes the button's id so that onClick can dispatch on v.id.
                id = button.id
                setOnClickListener(this@ToolsFragment)
                tag = this@ToolAdapter.isEnabled
            }

        }
    }
}
