package com.quaretix.video.app.ui.edit

import android.annotation.SuppressLint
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
import butterknife.ButterKnife

import com.quaretix.media.model.MediaItem
import com.quaretix.video.R
import com.quaretix.video.app.TheApplication
import com.quaretix.video.app.config.AdConfig
import com.quaretix.video.app.frame.ItemProperty
import com.quaretix.video.app.ui.base.BaseToolbarFragment
import com.quaretix.video.app.widget.ArrayRecyclerAdapter
import com.quaretix.video.app.widget.SparseViewHolder
import com.quaretix.video.util.CommonUtil
import com.quaretix.video.util.FileUtils as FileUtil
import com.quaretix.video.util.ScreenUtil

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

import java.io.File
import java.io.IOException

/**
 * Shows a row that starts with a no-music tile followed by five bundled tracks, and reports the
 * chosen track through EventBus. Tapping a track checks its label and shows its progress view. The
 * track file is then ensured in the music directory, copied from assets on the io scheduler if it
 * is absent. On success, back on the main thread, the track becomes selectedItem, the progress
 * view is hidden and an ItemProperty select event carrying a MediaItem is posted. On failure, the
 * progress view is hidden and a toast is shown.
 */
class MusicFragment : BaseToolbarFragment(), View.OnClickListener {
    @BindView(R.id.ex) lateinit var mMusicRv : RecyclerView

    /**
     * Changes only after a track's file is ready, and is compared by MusicItem.equals when tiles
     * are bound.
     */
    private var selectedItem : MusicFragment.MusicItem? = null
    /**
     * Labels are added here but never removed, so each call to selectCheckedView unchecks every
     * label ever checked through it, without rebinding the list.
     */
    private val checkedViews = HashSet<CheckedTextView>()

    /**
     * Passing null only clears the checks, which the no-music tile uses.
     */
    private fun selectCheckedView(view: CheckedTextView?) {
        checkedViews.forEach { v->
            v.isChecked = false
        }
        if (view != null) {
            view.isChecked = true
            checkedViews.add(view)
        }
    }

    companion object {
        private val TAG = CommonUtil.getClassName(MusicFragment::class.java)

        fun getLogTag(): String {
            return TAG
        }

        fun newInstance(mediaItem: MediaItem?) : MusicFragment {
            val fragment = MusicFragment()
            if (mediaItem != null) {
                // The posted item carries the list entry's icon as its media id, so the entry it
                // came from matches on icon and file name.
                fragment.selectedItem = MusicItem("", mediaItem.getFileName(), mediaItem.getMediaId())
            }
            return fragment
        }
    }

    /**
     * Same offsets as the filter row: half the spacing above and below each tile, and the full
     * spacing to its right.
     */
    class MusicSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View,
                                    parent: RecyclerView, state: RecyclerView.State?) {
            with(outRect) {
                bottom = spacing / 2
                top = bottom
                right = spacing
            }
        }
    }

    private inner class MusicAdapter(context: Context,
                                     objects: List<MusicItem>,
                                     private val itemSize: Int)
        : ArrayRecyclerAdapter<MusicItem>(context, objects) {
        override fun getItemCount(): Int {
            // Position 0 is the leading no-music item, so list data starts at position 1 and is read
            // with position - 1.
            return super.getItemCount() + 1 //Plus the leading item
        }

        /**
         * The layout resource doubles as the view type, so onCreateViewHolder can inflate viewType
         * directly.
         */
        override fun getItemViewType(position: Int): Int {
            if (position == 0) {
                return R.layout.b_
            }
            return R.layout.b9
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SparseViewHolder {
            val itemView = inflater.inflate(viewType, parent, false)
            with (itemView.layoutParams) {
                width = itemSize
                height = itemSize
            }
            return SparseViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: SparseViewHolder, position: Int) {
            // The no-music tile gets no tag; onClick tells it apart by its view id instead.
            if (position == 0) { //Leading item
                holder.itemView.setOnClickListener(this@MusicFragment)
                return
            }
            val data = getItem(position - 1)
            val iconView = holder.getView(R.id.fg) as ImageView
            iconView.setImageResource(data.getIconRes())
            val nameView = holder.getView(R.id.ff) as CheckedTextView
            nameView.text = data.getName()
            // This match ignores the display name, so the empty-named item built in newInstance
            // still checks the right tile.
            if (data == this@MusicFragment.selectedItem) { //Music item
                selectCheckedView(nameView)
            } else {
                nameView.isChecked = false
            }
            // Hides the progress view on every bind, so a recycled holder never shows a stale
            // spinner.
            holder.getView(R.id.fh).visibility = View.GONE
            holder.itemView.tag = data
            holder.itemView.setOnClickListener(this@MusicFragment)
        }
    }

    private class MusicItem(private val name: String,
                            private val fileName: String?,
                            private val iconRes: Int) {
        fun getName(): String {
            return name
        }

        fun getFileName(): String? {
            return fileName
        }

        fun getIconRes(): Int {
            return iconRes
        }

        /**
         * Equality uses only iconRes and fileName, with two null file names counting as equal; for
         * example MusicItem("", "cute.m4a", x) equals MusicItem("Cute", "cute.m4a", x).
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            val musicItem = other as MusicItem?
            return iconRes == musicItem!!.iconRes &&
                    if (fileName != null) fileName == musicItem.fileName
                    else musicItem.fileName == null
        }

        /**
         * Hashes the same two fields that equals compares, keeping the two consistent.
         */
        override fun hashCode(): Int {
            var result = if (fileName != null) fileName.hashCode() else 0
            result = 31 * result + iconRes
            return result
        }
    }

    /**
     * Runs on the io scheduler; the asset copy is tried only when the exists check fails, because
     * of short-circuit evaluation.
     */
    private class MusicDownloadAction(private val mediaItem: MediaItem) : CompletableOnSubscribe {
        @Throws(IOException::class)
        override fun subscribe(emitter: CompletableEmitter) {
            // The path is only rewritten when the file already exists or the asset copy succeeds;
            // a failed copy ends the stream with an error, so no select event is posted.
            if (FileUtil.exists(mediaItem.getPath(), true) ||
                    FileUtil.copyAsset(TheApplication.get().assets,
                            File(AdConfig.getMusicDir(), mediaItem.getFileName()),
                            AdConfig.getMusicAssetPath() + mediaItem.getFileName())) {
                mediaItem.setPath(AdConfig.getMusicDir() + File.separator + mediaItem.getFileName())
                emitter.onComplete()
            } else {
                // The error carries the file name, but MusicErrorConsumer shows only a fixed
                // toast.
                emitter.onError(IOException(mediaItem.getFileName()))
            }
        }
    }

    /**
     * Added after subscribeOn, so it runs when onClick subscribes, before the file work starts.
     */
    private class MusicShowProgressConsumer(private val view: View) : Consumer<Disposable> {
        override fun accept(t: Disposable?) {
            ButterKnife.findById<View>(view, R.id.fh).visibility = View.VISIBLE
        }
    }

    private class MusicErrorConsumer(private val view: View) : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
            ButterKnife.findById<View>(view, R.id.fh).visibility = View.GONE
            ScreenUtil.showToast(TheApplication.get(), R.string.dp)
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.b1
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val itemSpacing = ScreenUtil.dpToPx(6f)
        val itemSize = mMusicRv.layoutParams.height
        with(mMusicRv) {
            // Unlike the filter row, this row has no start padding, so the no-music tile sits
            // flush with the edge.
            setPadding(0, 0, 0, 0)
            layoutManager = LinearLayoutManager(this@MusicFragment.context, LinearLayoutManager.HORIZONTAL,
                    false)
            addItemDecoration(MusicSpacingDecoration(itemSpacing))
            val items = ArrayList<MusicFragment.MusicItem>()
            items.add(MusicFragment.MusicItem("Breeze", "breeze.m4a", R.drawable.gf))
            items.add(MusicFragment.MusicItem("Cute", "cute.m4a", R.drawable.gg))
            items.add(MusicFragment.MusicItem("Loveable", "Loveable.m4a", R.drawable.gh))
            items.add(MusicFragment.MusicItem("Sexy", "sexy.m4a", R.drawable.gi))
            items.add(MusicFragment.MusicItem("Sunny", "sunny.m4a", R.drawable.gj))
            // Tiles are the row height less one spacing, leaving room for the decoration's
            // vertical offsets.
            adapter = MusicAdapter(this@MusicFragment.context, items, itemSize - itemSpacing)
        }
    }

    override fun getTitle(): String {
        return TheApplication.get().getString(R.string.cy)
    }

    override fun handleCancel() {
        EventBus.getDefault().post(ItemProperty(ItemProperty.ACTION_CANCEL))
    }

    override fun handleDone() {
        EventBus.getDefault().post(ItemProperty(ItemProperty.ACTION_DONE))
    }

    @SuppressLint("CheckResult")
    override fun onClick(v: View) {
        // The leading item is "no music": it clears every check and asks the host to remove the
        // music, closing the tool.
        if (v.id == R.id.fi) { //Leading item
            selectCheckedView(null)
            EventBus.getDefault().post(ItemProperty(ItemProperty.ACTION_PICK))
        } else {
            val item = v.tag as MusicItem
            // Tapping the track that is already selected does nothing.
            if (item != selectedItem) {
                val nameView = ButterKnife.findById<View>(v, R.id.ff) as CheckedTextView
                selectCheckedView(nameView)
                val fileName = item.getFileName()
                val mediaItem = MediaItem(item.getIconRes(), fileName, 1, 0, -1, 0, 0)
                // The path is set to the music-directory copy first, so MusicDownloadAction's
                // exists check looks there.
                mediaItem.setPath(AdConfig.getMusicDir() + File.separator + mediaItem.getFileName())
                Completable.create(MusicDownloadAction(mediaItem))
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(MusicShowProgressConsumer(v))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Action {
                            override fun run() {
                                // Because the selection is recorded only here, tapping the same
                                // track again after a failed copy retries the copy.
                                selectedItem = item
                                ButterKnife.findById<View>(v, R.id.fh).visibility = View.GONE
                                // The posted MediaItem holds the music-directory path written by
                                // MusicDownloadAction.
                                EventBus.getDefault().post(ItemProperty(ItemProperty.ACTION_SELECT, mediaItem))
                            }
                        }, MusicErrorConsumer(v))
            }
        }
    }
}
