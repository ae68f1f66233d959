/*
 * Lets the user pick videos from the device's MediaStore in a three-column grid, or record one
 * with a camera app, and hands the picked list on. onCreate reads the launch extras and asks for
 * storage permission. If permission is granted, queryVideos loads a cursor off the main thread
 * into a VideoAdapter; if it is denied, the screen closes. Taps toggle items in the adapter's
 * selected list. The toolbar's right action or a finished recording passes a list to
 * finishWithSelection. That method either returns the list to the caller under RESULT_LIST or
 * replaces MediaQueue's contents and opens EditMainActivity, depending on the forResult extra set
 * by the companion starters.
 */
package com.quaretix.video.app.ui.home

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import butterknife.BindView
import butterknife.OnClick

import com.bumptech.glide.Glide
import com.quaretix.media.model.MediaItem
import com.quaretix.video.R
import com.quaretix.video.app.config.resString
import com.quaretix.video.app.config.showResMessage
import com.quaretix.video.app.glide.MediaQueue
import com.quaretix.video.app.ui.base.BaseToolbarActivity
import com.quaretix.video.app.ui.edit.EditMainActivity
import com.quaretix.video.app.widget.CursorRecyclerAdapter
import com.quaretix.video.app.widget.SparseViewHolder
import com.quaretix.video.util.CommonUtil
import com.quaretix.video.util.ScreenUtil
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

/**
 * 从本地视频中选择视频, 得到所选视频的列表.
 */
class SelectorActivity : BaseToolbarActivity() {

    /**
     * Set from the RETURN_PAGE extra; when not forResult, chooses whether back navigation starts
     * EditMainActivity (true) or MainActivity (false).
     */
    private var returnPage = false
    /**
     * True only when launched through startForResult; makes selections go back through setResult
     * instead of to MediaQueue.
     */
    private var forResult = false
    /**
     * Stays null until a non-empty query result arrives, so rightAction and onDestroy do nothing
     * before that or when no videos match.
     */
    private var adapter: VideoAdapter? = null

    @BindView(R.id.dk)
    lateinit var mRecyclerView: RecyclerView
    @BindView(R.id.dj)
    internal lateinit var mEmptyView: View


    override fun getLayoutId(): Int {
        return R.layout.a6
    }

    override fun getScreenName(): String {
        return TAG
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = intent
        // Without an extra, both flags keep their false defaults.
        if (intent != null) {
            returnPage = intent.getBooleanExtra(RETURN_PAGE, false)
            forResult = intent.getBooleanExtra(FOR_RESULT, false)
        }

        mRecyclerView.layoutManager = GridLayoutManager(this, 3)
        getRightTextView().visibility = View.VISIBLE
        getRightTextView().setTextColor(resources.getColor(R.color.cg))

        // Loading waits on the permission result, so the grid stays unset until the user answers.
        requestStoragePermission()
    }

    private fun requestStoragePermission() {
        RxPermissions.getInstance(this)
                .request(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .subscribe(object : Consumer<Boolean> {
                    // A denied request closes the screen without querying.
                    override fun accept(granted: Boolean) {
                        if (granted) {
                            queryVideos()
                        } else {
                            finish()
                        }
                    }
                })
    }

    @OnClick
    internal fun onCameraPressed() {
        try {
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            startActivityForResult(intent, REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            // When no capture app exists, the exception is only printed and the user stays on this
            // screen.
            e.printStackTrace()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes and cancelled captures fall through to super without handling.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null && data.data != null) {
                // The content lookup runs on the io scheduler, and the result is delivered on the
                // main thread.
                Observable.just(data.data)
                        .map<MediaItem> {
                            val projection = arrayOf(
                                    MediaStore.Video.Media.DATA,
                                    MediaStore.Video.Media.MIME_TYPE,
                                    MediaStore.Video.Media.DURATION,
                                    MediaStore.Video.Media._ID,
                                    MediaStore.Video.Media.WIDTH,
                                    MediaStore.Video.Media.HEIGHT
                            )
                            val cursor = contentResolver.query(it, projection, null, null, null)
                            // A missing cursor or empty result becomes an error whose resource
                            // message ErrorLogger shows.
                            if (cursor == null || !cursor.moveToFirst()) {
                                cursor?.close()
                                throw IllegalStateException(R.string.cb.resString())
                            } else {
                                val id: Int = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID))
                                val path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
                                val duration: Long = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))
                                val width: Int = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH))
                                val height: Int = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT))
                                // The cursor is closed on both the error path and the success path
                                // before the method throws or returns.
                                cursor.close()

                                // Durations are MediaStore milliseconds, and the same one-second
                                // floor as queryVideos applies: 999 is rejected with an error
                                // message, while 1000 becomes a MediaItem.
                                if (duration < 1000) {
                                    throw IllegalStateException(R.string.cd.resString())
                                } else {
                                    return@map MediaItem(id, path, duration.toInt(), 0, 0, width, height)
                                }
                            }
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // A single recorded clip is sent as a one-element list, the same shape
                            // as a grid selection.
                            finishWithSelection(arrayListOf(it))
                        }, ErrorLogger)

            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun queryVideos() {
        // Emits one cursor of videos at least one second long, newest first, built on the
        // computation scheduler and consumed on the main thread.
        Observable.create<Cursor> {
            val orderBy = MediaStore.Images.Media.DATE_TAKEN
            // Builds the clause "duration>= 1000", so clips shorter than one second never appear
            // in the grid.
            val selection = MediaStore.Video.Media.DURATION + ">= " + 1000
            val projection = arrayOf(
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.MIME_TYPE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.HEIGHT
            )
            val cursor = contentResolver.query(
                    Companion.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    null,
                    "$orderBy DESC"
            )
            it.onNext(cursor!!)
            it.onComplete()
        }.compose(bindToLifecycle<Cursor>())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Cursor> {
                    override fun accept(cursor: Cursor) {
                        val videoAdapter = VideoAdapter(this@SelectorActivity, cursor)
                        // An empty result is never stored in adapter, so its cursor is closed
                        // here; onDestroy closes only the adapter's.
                        if (videoAdapter.itemCount == 0) {
                            cursor.close()
                            mRecyclerView.visibility = View.GONE
                            mEmptyView.visibility = View.VISIBLE
                        } else {
                            adapter = videoAdapter
                            mRecyclerView.adapter = adapter
                        }
                    }
                }, object : Consumer<Throwable> {
                    // A failed query shows the same empty view as a query with no rows.
                    override fun accept(throwable: Throwable) {
                        mRecyclerView.visibility = View.GONE
                        mEmptyView.visibility = View.VISIBLE
                    }
                })
    }

    override fun onBackPressed() {
        // When opened for a result, back just finishes and returns to the caller without a result
        // intent.
        if (forResult) {
            super.onBackPressed()
        } else {
            if (returnPage) {
                // Before finishing, a fresh home or editor screen is started so the user lands
                // there instead of whatever is below this activity.
                EditMainActivity.start(this)
            } else {
                MainActivity.start(this)
            }
            super.onBackPressed()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Runs after super; only the adapter's cursor is closed here, because an empty cursor was
        // already closed in queryVideos.
        adapter?.cursor?.close()
    }

    override fun getTitleText(): String {
        return R.string.cf.resString()
    }

    override fun getRightText(): String {
        return R.string.cp.resString()
    }

    override fun rightAction(view: View) {
        // Does nothing while no adapter exists; with an adapter but no selection, it shows a
        // message instead of finishing.
        adapter?.selected?.let {
            if (it.isNotEmpty()) {
                finishWithSelection(it)
            } else {
                R.string.c9.showResMessage()
            }
        }
    }

    override fun getCenterText(): String {
        return R.string.cm.resString()
    }


    /**
     * 打开编辑界面
     */
    private fun openEditor() {
        EditMainActivity.start(this)
        finish()
    }

    /**
     * 添加选择过的视频列表之后,立刻完成动作
     */
    private fun finishWithSelection(selected: ArrayList<MediaItem>) {
        if (forResult) {
            val intent = Intent()
            intent.putParcelableArrayListExtra(RESULT_LIST, selected)
            setResult(RESULT_OK, intent)
            finish()
        } else {
            // Replaces the whole queue, so earlier queued items are dropped, and then the editor
            // opens and this screen finishes.
            MediaQueue.instance.replaceAll(selected)
            openEditor()
        }
    }

    /**
     * Binds each cursor row to a square thumbnail cell and keeps the user's picks, in tap order,
     * in selected.
     */
    inner class VideoAdapter(context: Context, cursor: Cursor) : CursorRecyclerAdapter<SparseViewHolder>(context, cursor), View.OnClickListener {
        /**
         * Three cells fill the screen width to match the grid's span of 3, for example 1080 / 3 =
         * 360 px per side.
         */
        private val thumbSize = ScreenUtil.getScreenWidth() / 3
        private val inflater = LayoutInflater.from(context)
        val selected = ArrayList<MediaItem>()

        override fun createHolder(parent: ViewGroup, viewType: Int): SparseViewHolder {
            return SparseViewHolder(inflater.inflate(R.layout.bh, parent, false))
        }

        override fun bind(holder: SparseViewHolder, cursor: Cursor) {
            // The item's layout params are resized on every bind so the cell is square whatever
            // the inflated layout declares.
            val params = holder.itemView.layoutParams
            params.height = thumbSize
            params.width = params.height

            val thumb = holder.getView(R.id.fn) as ImageView
            val duration = holder.getView(R.id.fo) as TextView

            val id: Int = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID))
            val path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
            val itemDuration: Long = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))
            val width: Int = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH))
            val height: Int = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT))

            Glide.with(context)
                    .load(path)
                    .centerCrop()
                    .placeholder(R.color.cq)
                    .into(thumb)

            // A new MediaItem is built on every bind, so the check mark below depends on contains
            // matching it against the earlier stored one by MediaItem's equality.
            val item = MediaItem(id, path, itemDuration.toInt(), 0, 0, width, height)

            duration.text = CommonUtil.format(itemDuration)
            holder.getView(R.id.fp).visibility = if (selected.contains(item)) View.VISIBLE else View.GONE

            // The tag carries the row's item and holder to onClick, which is how a tap knows which
            // video and which check view it hit.
            holder.itemView.tag = SelectVideoInfo(item, holder)
            holder.itemView.setOnClickListener(this)
        }

        fun addSelected(info: MediaItem) {
            selected.add(info)
        }

        /**
         * Returns true only if the item was present, which lets onClick use removal as the toggle
         * test.
         */
        fun removeSelected(info: MediaItem): Boolean {
            return selected.remove(info)
        }

        override fun onClick(v: View) {
            val selectInfo: SelectVideoInfo = v.tag as SelectVideoInfo
            val info: MediaItem = selectInfo.videoInfo
            val check: View = selectInfo.holder.getView(R.id.fp)
            // Removing first and adding only when nothing was removed keeps each item in selected
            // at most once.
            if (removeSelected(info)) {
                check.visibility = View.GONE
            } else {
                addSelected(info)
                check.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Tag payload pairing a bound item with the holder whose check view reflects it.
     */
    private data class SelectVideoInfo(val videoInfo: MediaItem, val holder: SparseViewHolder)

    companion object {
        private val TAG = CommonUtil.getTag(SelectorActivity::class.java)
        private val EXTERNAL_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        /**
         * Request code for the camera capture started in onCameraPressed.
         */
        private val REQUEST_CODE = 1000
        const val RESULT_LIST = "result_list"
        private val RETURN_PAGE = "return_page"
        private val FOR_RESULT = "for_result"

        /**
         * Opens the selector in queue mode; returnPreviousPage picks the screen that back
         * navigation starts.
         */
        fun start(activity: Activity, returnPreviousPage: Boolean = false) {
            val intent = Intent(activity, SelectorActivity::class.java)
            intent.putExtra(RETURN_PAGE, returnPreviousPage)
            activity.startActivity(intent)
        }

        /**
         * Sets only FOR_RESULT, so RETURN_PAGE stays false and the selection is delivered to the
         * fragment's onActivityResult under RESULT_LIST.
         */
        fun startForResult(fragment: Fragment, requestCode: Int) {
            val intent = Intent(fragment.context, SelectorActivity::class.java)
            intent.putExtra(FOR_RESULT, true)
            fragment.startActivityForResult(intent, requestCode)
        }

        fun startClearTop(activity: Activity, returnPreviousPage: Boolean) {
            var intent = Intent(activity, SelectorActivity::class.java)
            intent.putExtra(RETURN_PAGE, returnPreviousPage)
            // CLEAR_TASK with NEW_TASK clears the existing task, so the selector becomes the root
            // of a new task.
            intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        }
    }
}
