/*
 * Runs the video editing screen: a square GL preview plays every clip in MediaQueue through a
 * VideoAdjustor, and tool panels change the edit settings through EventBus events. Each tool edits
 * editParams live as a preview; APPLY copies the value into pendingParams, and CANCEL copies it
 * back from there. The player reads filter, mirroring, music and blur from editParams through a
 * MusicSource whenever it asks, so most handlers only change a field and then call onMusicChanged
 * or notifyRender. A small state machine in state, together with isSeeking, decides whether a
 * finished seek resumes playback. An inner PlaybackTimer posts progress ticks for the timeline.
 */
package com.quaretix.video.app.ui.edit

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import butterknife.BindView
import butterknife.OnClick
import com.quaretix.filter.config.IFilterId
import com.quaretix.media.MediaPlayer2
import com.quaretix.media.model.MediaItem as MediaElement
import com.quaretix.video.R
import com.quaretix.video.app.config.Analytics
import com.quaretix.video.app.config.DimenUtils
import com.quaretix.video.app.frame.AnyProperty
import com.quaretix.video.app.frame.ClipProperty
import com.quaretix.video.app.frame.CountProperty
import com.quaretix.video.app.frame.FloatProperty
import com.quaretix.video.app.frame.IntProperty
import com.quaretix.video.app.frame.ItemProperty
import com.quaretix.video.app.frame.PlaybackConfig
import com.quaretix.video.app.frame.ProgressProperty
import com.quaretix.video.app.frame.StatusProperty
import com.quaretix.video.app.glide.MediaQueue
import com.quaretix.video.app.producer.FrameDispatcher
import com.quaretix.video.app.ui.base.BaseFragment
import com.quaretix.video.app.ui.base.BaseToolbarActivity
import com.quaretix.video.app.ui.base.BaseToolbarFragment
import com.quaretix.video.app.ui.home.SelectorActivity
import com.quaretix.video.app.ui.save.SaveActivity
import com.quaretix.video.release.GLMediaView
import com.quaretix.video.release.MusicSource
import com.quaretix.video.release.VideoAdjustor
import com.quaretix.video.player.SurfaceReadyListener
import com.quaretix.video.util.CommonUtil
import com.quaretix.video.util.DoubleBackExit as DoubleClickExitDetector
import com.quaretix.video.util.Logger
import com.quaretix.video.util.ScreenUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates

class EditMainActivity : BaseToolbarActivity() {

    /**
     * Set in setupViews. Reading it before then throws, because Delegates.notNull has no default
     * value.
     */
    private var mExitDetector: DoubleClickExitDetector by Delegates.notNull()

    @BindView(R.id.ef)
    lateinit var mGlMediaLayout: FrameLayout

    @BindView(R.id.eg)
    lateinit var mGlMediaView: GLMediaView

    @BindView(R.id.dd)
    internal lateinit var mNoVideoView: View

    @BindView(R.id.eh)
    lateinit var mGlMediaStartBtn: ImageView

    /**
     * Only created when MediaQueue has clips. Otherwise it stays null and every player?. call
     * below does nothing.
     */
    private var player: VideoAdjustor? = null
    /**
     * Only created when MediaQueue has clips.
     */
    private var timer: PlaybackTimer? = null
    private var progressDialog: ProgressDialog? = null

    /**
     * Set just before a seek whose completion should resume playback. onSeekComplete acts only
     * when it is true and clears it.
     */
    private var isSeeking: Boolean = false
    /**
     * One of the STATE_ constants. It starts at 0, which is STATE_READY, so the first playVideo
     * call starts playback instead of resuming it.
     */
    private var state: Int = 0
    /**
     * The live preview values: tool CHANGE events write here, and the player and SaveActivity read
     * from here.
     */
    private val editParams = PlaybackConfig()
    /**
     * The last applied values, which CANCEL restores into editParams. Blur RESET and music REMOVE
     * write to both copies.
     */
    private val pendingParams = PlaybackConfig()

    override fun getLayoutId(): Int = R.layout.a2

    override fun getScreenName(): String = TAG

    override fun onCreate(bundle: Bundle?) {
        // Passing null instead of bundle means the base activity restores no saved fragments,
        // which matches onSaveInstanceState saving nothing. setupViews then builds the panels
        // fresh each time.
        super.onCreate(null)
        setupViews()
    }

    private fun setupViews() {
        mExitDetector = DoubleClickExitDetector(this, getString(R.string.bu))

        val layoutParams = mGlMediaLayout.layoutParams
        // The preview container and the GL view are both made square, with a side equal to the
        // screen width.
        layoutParams.height = ScreenUtil.getScreenWidth()
        layoutParams.width = layoutParams.height

        val viewLayoutParams = mGlMediaView.layoutParams
        viewLayoutParams.height = ScreenUtil.getScreenWidth()
        viewLayoutParams.width = viewLayoutParams.height
        mGlMediaView.setClearColor(0.0f, 0.0f, 0.0f, 1.0f)
        // With an empty queue the screen only shows the no-video view. No player, timer or
        // EventBus registration is set up, so every later player or timer call is a no-op.
        if (MediaQueue.instance.isEmpty()) {
            mGlMediaLayout.visibility = View.INVISIBLE
            mNoVideoView.visibility = View.VISIBLE
            rightActionView().visibility = View.GONE
            ScreenUtil.showToast(this, R.string.bz)
        } else {
            // Registered before the player is built, so that tool events posted while it prepares
            // reach the handlers below.
            EventBus.getDefault().register(this)
            // The dialog stays up until the player reports that the first video frame has rendered
            // (onInfo).
            progressDialog = ProgressDialog(this)
            progressDialog!!.setMessage(DimenUtils.getString(R.string.c6))
            progressDialog!!.show()
            mGlMediaLayout.visibility = View.VISIBLE
            mNoVideoView.visibility = View.GONE
            titleView().text = getTitleText()
            titleView().tag = SelectorActivity::class.java
            rightActionView().visibility = View.VISIBLE
            rightActionView().setTextColor(resources.getColor(R.color.cg))
            timer = PlaybackTimer()
            // Playback waits for the GL surface. The callback is posted to the view's thread
            // because playVideo touches views and the player. With state still STATE_READY, this
            // first call goes to startPlayback.
            mGlMediaView.getRender().setSurfaceReadyListener(object : SurfaceReadyListener {
                override fun onReady() {
                    mGlMediaView.post { playVideo() }
                }
            })
            player = createPlayer()
        }
        // Flag 0 builds the default split panel, on the empty-queue path as well.
        showToolsPanel(0)
    }

    private fun createPlayer(): VideoAdjustor {
        val adjustor = VideoAdjustor(
            this, mGlMediaView,
            VideoAdjustor.VideoMode.GL_VIDEO_PLAYING
        )
        // Every getter reads editParams at the time it is called, so preview changes reach the
        // player without being pushed to it.
        adjustor.setMusicSource(object : MusicSource {
            override val playlist: ArrayList<MediaElement>
                get() = MediaQueue.instance.snapshot()
            override val filterId: Int
                get() = editParams.filterId
            override val isMirrored: Boolean
                get() = editParams.mirrored
            override val currentItem: MediaElement?
                get() = editParams.item

            // Returns a blur level for the given channel.
            override fun getLevel(channel: Int): Float {
                // Channel 1 reads the edit blur level; channel 2, as when saving, and any other
                // channel get -1.
                return if (channel == 1) {
                    editParams.blurLevel
                } else if (channel == 2) {
                    -1.0f
                } else {
                    -1.0f
                }
            }
        })
        adjustor.setListener(object : VideoAdjustor.AdjustorListener {
            // Prepared playback starts at once: the start button is hidden and the state moves to
            // STATE_PLAYING.
            override fun onPrepared() {
                adjustor.resume()
                mGlMediaStartBtn.visibility = View.GONE
                state = STATE_PLAYING
            }

            // At the end of the timeline the start button comes back and the timer jumps to full
            // progress. The next playVideo then seeks to 0 first.
            override fun onCompletion() {
                mGlMediaStartBtn.visibility = View.VISIBLE
                state = STATE_COMPLETED
                timer?.finish()
            }

            override fun onInfo(what: Int, extra: Int) {
                // The timer starts only once real frames render, so progress does not run ahead
                // while the player is still preparing.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    hideProgressDialog()
                    timer?.start()
                }
            }

            override fun onError() {}

            // Seeks started with isSeeking false, such as scrubbing while paused or the seeks
            // inside the trim tool, are ignored here. For the others, the timer is re-based on the
            // reached position and playback resumes; state is STATE_SEEKING at this point, so
            // playVideo resumes.
            override fun onSeekComplete(mediaPlayer: MediaPlayer2) {
                if (isSeeking) {
                    isSeeking = false
                    timer?.setPosition(mediaPlayer.currentPosition)
                    playVideo()
                    Logger.debug(TAG, "seek completed: " + mediaPlayer.currentPosition)
                }
            }
        })
        return adjustor
    }

    @OnClick
    override fun leftAction(view: View) {
        // Shared click handler for two views. Both routes open SelectorActivity and close this
        // screen.
        when (view.id) {
            R.id.dd -> {
                Analytics.logEvent("Edit", "Import Video")
                SelectorActivity.start(this, true)
                finish()
            }
            R.id.gt -> {
                Analytics.logEvent("Edit", "New Project")
                // Asks for confirmation only when there are clips. Confirming empties MediaQueue
                // before opening the selector.
                if (MediaQueue.instance.isEmpty()) {
                    SelectorActivity.start(this, true)
                    finish()
                } else {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.cl)
                        .setMessage(R.string.c0)
                        .setPositiveButton(android.R.string.yes) { _, _ ->
                            MediaQueue.instance.replaceAll(null)
                            SelectorActivity.start(this, true)
                            finish()
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                }
            }
        }
    }

    override fun rightAction(view: View) {
        // Passes the live preview values, not pendingParams, so unapplied changes are included.
        SaveActivity.start(this, editParams)
    }

    override fun onPause() {
        super.onPause()
        // pauseVideo does nothing unless the state is STATE_PLAYING.
        pauseVideo()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tear-down order: dialog, event subscription, frame dispatcher, then the player and timer
        // through resetPlayback.
        hideProgressDialog()
        EventBus.getDefault().unregister(this)
        FrameDispatcher.getInstance().release()
        resetPlayback()
    }

    // ============================================================================================
    // EventBus
    // ============================================================================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun sortEvent(event: AnyProperty) {
        // Each branch handles one list action, and every branch ends with a redraw request.
        val type = event.type
        if (type == AnyProperty.OPEN) {
            pauseVideo()
            showToolsPanel(R.id.r)
        } else if (type == AnyProperty.DELETE) {
            // Deleting the last clip returns to the no-video layout. Otherwise the timeline is
            // rebuilt from position 0, and the seek completion resumes playback.
            if (MediaQueue.instance.isEmpty()) {
                pauseVideo()
                mGlMediaLayout.visibility = View.INVISIBLE
                mNoVideoView.visibility = View.VISIBLE
                rightActionView().visibility = View.GONE
            } else {
                // The same restart sequence appears for DELETE, ORDER_CHANGED, LIST_CHANGED and
                // UPDATE: mark the seek to resume, seek to 0, recompute the timer length, and tell
                // the player its source changed.
                isSeeking = true
                seekTo(0)
                timer?.refresh()
                player?.onMusicChanged()
            }
            showToolsPanel(R.id.s)
        } else if (type == AnyProperty.ORDER_CHANGED || type == AnyProperty.LIST_CHANGED) {
            pauseVideo()
            isSeeking = true
            seekTo(0)
            timer?.refresh()
            player?.onMusicChanged()
            updatePanel()
        } else if (type == AnyProperty.SELECT) {
            // When paused, scrubTo sets STATE_SEEKING, so the playVideo right after it resumes at
            // once without waiting. In any other state, isSeeking defers the resume to
            // onSeekComplete.
            if (state == STATE_PAUSED) {
                scrubTo(event.data as Int)
                playVideo()
            } else {
                isSeeking = true
                scrubTo(event.data as Int)
            }
            timer?.refresh()
            player?.onMusicChanged()
        } else if (type == AnyProperty.PAUSE) {
            pauseVideo()
        } else if (type == AnyProperty.UPDATE) {
            isSeeking = true
            seekTo(0)
            timer?.refresh()
            player?.onMusicChanged()
        } else if (type == AnyProperty.MENU) {
            pauseVideo()
            // event.data is passed on as the menu's clip; showToolsPanel casts it to MediaElement.
            showToolsPanel(R.id.u, event.data)
        } else if (type == AnyProperty.BACK) {
            showToolsPanel(R.id.s)
        } else if (type == AnyProperty.BACK_AND_PLAY) {
            playVideo()
            showToolsPanel(R.id.s)
        }
        notifyRender()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun seekEvent(event: CountProperty) {
        val type = event.type
        if (type == CountProperty.SEEK_START) {
            pauseVideo()
        } else if (type == CountProperty.SEEK_TO) {
            // Negative positions are clamped to 0, so a value of -250 seeks to 0. The seek
            // completion resumes playback, which SEEK_START paused.
            val max = Math.max(0, (event.data as Number).toInt())
            isSeeking = true
            seekTo(max)
            player?.onMusicChanged()
            Logger.info(TAG, "seekEvent: $max")
        }
        notifyRender()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun fitEvent(event: StatusProperty) {
        val type = event.type
        if (type == StatusProperty.OPEN) {
            showToolsPanel(R.id.p)
        } else if (type == StatusProperty.CHANGE) {
            // The preview fit mode goes to the player right away, while mirroring is recomputed
            // from the applied value.
            editParams.fitMode = (event.data as Number).toInt()
            player?.setFitMode(editParams.fitMode)
            // mirrored can only be true when fitMode is not 0.
            editParams.mirrored = editParams.fitMode != 0 && pendingParams.mirrored
        } else if (type == StatusProperty.APPLY) {
            // For example, applying fitMode 0 forces mirrored to false in both copies, even if the
            // applied copy had it set to true.
            pendingParams.fitMode = editParams.fitMode
            editParams.mirrored = if (editParams.fitMode == 0) false else pendingParams.mirrored
            pendingParams.mirrored = editParams.mirrored
            updatePanel()
        } else if (type == StatusProperty.CANCEL) {
            // Restores both fields and the player's fit mode from the applied copy, so a blur
            // preview that changed the player's fit mode is undone as well.
            editParams.fitMode = pendingParams.fitMode
            editParams.mirrored = pendingParams.mirrored
            player?.setFitMode(pendingParams.fitMode)
            updatePanel()
        }
        notifyRender()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun trimEvent(event: ClipProperty) {
        val type = event.type
        if (type == ClipProperty.OPEN) {
            // Trims the clip that is playing now; OPEN_ELEMENT trims the clip carried in the event
            // instead.
            val mediaItem = MediaQueue.instance.getItemAt(currentPosition())
            showToolsPanel(R.id.t, mediaItem)
        } else if (type == ClipProperty.OPEN_ELEMENT) {
            showToolsPanel(R.id.t, event.data.element)
        } else if (type == ClipProperty.CHANGE) {
            pauseVideo()
            // -1 means this bound did not change. A new start is handed to the clip's player
            // (which otherwise keeps the start it was last played with), then the clip is shown
            // from its first frame, which is the new start.
            if (event.data.start != -1) {
                event.data.element.start = event.data.start
                player?.setDataSource(event.data.element.id)
                player?.selectTrack(event.data.element.track)
                scrubTo(event.data.element.track)
            }
            if (event.data.end != -1) {
                val beginTrim = event.data.element.start
                event.data.element.end = event.data.end
                player?.selectTrack(event.data.element.track)
                // Shows the frame at the new end, measured from the current start. For example,
                // end 9,000 with start 3,000 seeks 6,000 into the clip.
                seekTo(trackStart(event.data.element.track) + event.data.end - beginTrim)
            }
        } else if (type == ClipProperty.APPLY) {
            // The trimmed flag compares the clip's bounds with its original bounds, so trimming
            // back to the original bounds clears it. When trimmed, playback moves to the timeline
            // start and the timer length is recomputed.
            editParams.trimmed = event.data.element.start != event.data.element.originalStart ||
                    event.data.element.end != event.data.element.originalEnd
            if (editParams.trimmed) {
                player?.selectTrack(event.data.element.track)
                seekTo(0)
                timer?.refresh()
            }
            updatePanel()
        } else if (type == ClipProperty.CANCEL) {
            // On CANCEL, the event's start and end carry the bounds to restore. The player is not
            // given the clip again here.
            event.data.element.start = event.data.start
            event.data.element.end = event.data.end
            updatePanel()
        } else if (type == ClipProperty.RESET) {
            event.data.element.start = event.data.element.originalStart
            event.data.element.end = event.data.element.originalEnd
            // The bounds go back to the original values and the trimmed flag is cleared.
            player?.selectTrack(event.data.element.track)
            editParams.trimmed = false
            updatePanel()
        }
        notifyRender()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun blurEvent(event: FloatProperty) {
        val type = event.type
        if (type == FloatProperty.OPEN) {
            showToolsPanel(R.id.n)
        } else if (type == FloatProperty.CHANGE) {
            // A blur preview always sets mirrored to true in the live copy, whatever the fit mode.
            editParams.blurLevel = (event.data as Number).toFloat()
            editParams.mirrored = true
            // With fitMode 0, a blur preview switches the player to fit mode 2. APPLY commits that
            // as fitMode 2.
            if (editParams.fitMode == 0) {
                player?.setFitMode(2)
            }
        } else if (type == FloatProperty.APPLY) {
            // For example, applying a blur while fitMode is 0 commits fitMode 2 to both copies,
            // matching what the preview showed.
            pendingParams.blurLevel = editParams.blurLevel
            editParams.mirrored = true
            pendingParams.mirrored = editParams.mirrored
            if (editParams.fitMode == 0) {
                pendingParams.fitMode = 2
                editParams.fitMode = pendingParams.fitMode
            }
            updatePanel()
        } else if (type == FloatProperty.CANCEL) {
            // Restores the applied blur level and mirroring, and sets the player back to the live
            // fit mode.
            editParams.blurLevel = pendingParams.blurLevel
            editParams.mirrored = pendingParams.mirrored
            player?.setFitMode(editParams.fitMode)
            updatePanel()
        } else if (type == FloatProperty.RESET) {
            // Reset sets blur level 5 and mirrored false in both the preview and the applied copies.
            pendingParams.blurLevel = 5f
            editParams.blurLevel = pendingParams.blurLevel
            pendingParams.mirrored = false
            editParams.mirrored = pendingParams.mirrored
            // A preview may have moved the player to fit mode 2; the fit in editParams stands.
            player?.setFitMode(editParams.fitMode)
            updatePanel()
        }
        notifyRender()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun filterEvent(event: IntProperty) {
        val type = event.type
        if (type == IntProperty.OPEN) {
            showToolsPanel(R.id.o)
        } else if (type == IntProperty.CHANGE) {
            // Only the live id changes. The player picks it up through MusicSource.filterId on the
            // redraw requested below.
            editParams.filterId = (event.data as Number).toInt()
        } else if (type == IntProperty.APPLY) {
            // Commits the filter id that was previewed.
            pendingParams.filterId = editParams.filterId
            updatePanel()
        } else if (type == IntProperty.CANCEL) {
            // Restores the last applied filter id.
            editParams.filterId = pendingParams.filterId
            updatePanel()
        }
        notifyRender()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun musicEvent(event: ItemProperty) {
        val type = event.type
        if (type == ItemProperty.OPEN) {
            showToolsPanel(R.id.q)
        } else if (type == ItemProperty.SELECT) {
            // Choosing a track restarts playback from the first clip, so the music is heard from
            // its beginning.
            editParams.item = event.data
            pauseVideo()
            scrubTo(0)
            player?.onMusicChanged()
            playVideo()
        } else if (type == ItemProperty.APPLY) {
            // The player is notified again on APPLY and CANCEL because the item it reads may have
            // changed.
            pendingParams.item = editParams.item
            player?.onMusicChanged()
            updatePanel()
        } else if (type == ItemProperty.CANCEL) {
            editParams.item = pendingParams.item
            player?.onMusicChanged()
            updatePanel()
        } else if (type == ItemProperty.REMOVE) {
            // Removing closes the tool, so it is applied at once.
            editParams.item = null
            pendingParams.item = null
            pauseVideo()
            scrubTo(0)
            player?.onMusicChanged()
            playVideo()
            updatePanel()
        }
    }

    /**
     * Closes the fragment in the panel container when it is a BaseFragment that allows cancelling.
     * It returns true if it did, so the back press is used up.
     */
    internal fun dismissTopFragment(): Boolean {
        val fragment = supportFragmentManager.findFragmentById(R.id.dc)
        return if (fragment is BaseFragment && fragment.isCancelable) {
            fragment.dismiss()
            true
        } else {
            false
        }
    }

    override fun onBackPressed() {
        // A back press first closes an open tool panel, and only then leaves the screen.
        if (!dismissTopFragment()) {
            // Any value differing from the defaults (filterId 1, fitMode 0, no item, not trimmed
            // or mirrored) counts as unsaved edits and asks for confirmation. Both exit paths clear
            // MediaQueue first.
            if (editParams.trimmed ||
                editParams.mirrored ||
                editParams.filterId != IFilterId.original ||
                editParams.item != null ||
                editParams.fitMode != 0
            ) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.ci)
                    .setMessage(R.string.bx)
                    .setNegativeButton(R.string.cf, null)
                    .setPositiveButton(R.string.bw) { dialog, _ ->
                        dialog.dismiss()
                        MediaQueue.instance.replaceAll(null)
                        super.onBackPressed()
                    }
                    .show()
            } else if (mExitDetector.handleBack()) {
                MediaQueue.instance.replaceAll(null)
                super.onBackPressed()
            }
        }
    }

    @OnClick
    internal fun playVideo() {
        // From READY this starts the first playback; onPrepared later switches the state to
        // PLAYING. PAUSED, COMPLETED and SEEKING resume. PLAYING and IDLE are left as they are.
        if (state == STATE_READY) {
            player?.startPlayback()
        } else if (state == STATE_PAUSED || state == STATE_COMPLETED || state == STATE_SEEKING) {
            mGlMediaStartBtn.visibility = View.GONE
            // After completion, playback starts again from 0 and the timer's progress is reset.
            if (state == STATE_COMPLETED) {
                seekTo(0)
                timer?.reset()
            }
            player?.resume()
            timer?.start()
            state = STATE_PLAYING
        }
    }

    @OnClick
    internal fun pauseVideo() {
        // Only a playing video is paused, so repeated calls and calls during a seek do nothing.
        if (state == STATE_PLAYING) {
            player?.pause()
            mGlMediaStartBtn.visibility = View.VISIBLE
            state = STATE_PAUSED
            timer?.pause()
        }
    }

    // ============================================================================================
    // Inner Class
    // ============================================================================================

    // Posts the playback progress while a video plays.
    private inner class PlaybackTimer {
        /**
         * Ticks elapsed, from 0 up to segmentSize.
         */
        private var progress = 0
        private var disposable: Disposable? = null
        private var segmentSize: Int = 0
        private var duration: Long = 0

        init {
            duration = computeDuration()
            segmentSize = (duration / TIMER_INTERVAL_MS).toInt()
        }

        /**
         * Sums the trimmed length (end minus start) of every clip in the queue; an empty queue
         * gives 0.
         */
        private fun computeDuration(): Long {
            var result: Long = 0
            for (element in MediaQueue.instance.snapshot()) {
                result += (element.end - element.start).toLong()
            }
            return result
        }

        fun start() {
            // Does nothing while a subscription is running, so repeated start calls never run two
            // tick streams.
            if (disposable == null || disposable!!.isDisposed) {
                // The stream counts again from 0, so the ticks are added to the progress saved
                // here. From progress 40 of 100, take allows 60 more ticks and the first tick sets
                // progress to 41.
                val baseProgress = progress.toLong()
                disposable = Observable.interval(TIMER_INTERVAL_MS.toLong(), TimeUnit.MILLISECONDS)
                    .take(Math.max(0, (segmentSize - progress)).toLong())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<Long> { tick ->
                        progress = (baseProgress + tick + 1).toInt()
                        // Posts only when something listens. The ratio is progress over
                        // segmentSize, for example 41 / 100 = 0.41, sent together with the current
                        // clip index.
                        if (EventBus.getDefault().hasSubscriberForEvent(ProgressProperty::class.java)) {
                            EventBus.getDefault().post(
                                ProgressProperty(
                                    ProgressProperty.PROGRESS,
                                    ProgressProperty.ProgressValue(
                                        progress.toFloat() / segmentSize,
                                        currentPosition()
                                    )
                                )
                            )
                        }
                    }, Consumer<Throwable> { finish() })
            }
        }

        fun setPosition(position: Int) {
            // Converts a timeline position in ms to ticks. Position 3,000 of 10,000 with 100 ticks
            // gives 30. With duration 0, the float result is NaN and becomes 0.
            progress = (position.toFloat() / duration * segmentSize).toInt()
        }

        fun refresh() {
            // Called after the queue or the trims change. Progress goes back to 0 without posting
            // any event.
            duration = computeDuration()
            segmentSize = (duration / TIMER_INTERVAL_MS).toInt()
            progress = 0
            Logger.debug(TAG, "trim: $duration $segmentSize")
        }

        fun pause() {
            Logger.debug(TAG, "pause: =============")
            // Disposing keeps progress, so a later start continues from there.
            disposable?.dispose()
        }

        fun finish() {
            Logger.debug(TAG, "end: ===============")
            pause()
            // Progress is set to the full segment count and listeners get END.
            progress = segmentSize
            EventBus.getDefault().post(
                ProgressProperty(ProgressProperty.END)
            )
        }

        fun reset() {
            Logger.debug(TAG, "reset: ==============")
            pause()
            // Progress is set to 0 and listeners get RESET.
            progress = 0
            EventBus.getDefault().post(
                ProgressProperty(ProgressProperty.RESET)
            )
        }
    }

    private fun resetPlayback() {
        // Runs from onDestroy. The state moves to IDLE, which playVideo does not act on.
        player?.release()
        state = STATE_IDLE
        timer?.reset()
    }

    private fun seekTo(position: Int) {
        // Takes a timeline position in ms. The state becomes SEEKING, so playVideo can resume once
        // the seek has finished.
        state = STATE_SEEKING
        player?.seekTo(position)
    }

    /**
     * Timeline position where the clip at the given queue index begins: the sum of the trimmed
     * lengths of the clips before it.
     */
    private fun trackStart(track: Int): Int {
        // For example, clips with trimmed lengths 4,000 and 6,000 give trackStart(2) = 10,000. A
        // negative index gives 0.
        return MediaQueue.instance.snapshot().take(Math.max(0, track)).sumOf { it.end - it.start }
    }

    private fun scrubTo(index: Int) {
        // Takes a clip index, not a time. It also sets SEEKING, like seekTo.
        state = STATE_SEEKING
        player?.seekToClip(index)
    }

    private fun hideProgressDialog() {
        progressDialog?.dismiss()
    }

    private fun showError(title: String) {
        titleView().visibility = View.INVISIBLE
        rightActionView().visibility = View.INVISIBLE
        // The error view holds the open tool's title, while the toolbar title and the right action
        // are hidden.
        errorView().visibility = View.VISIBLE
        errorView().text = title
    }

    private fun updatePanel() {
        // Rebuilds the default panel only when a single tool fragment has replaced the split
        // panel. Tools pushed inside the split panel are left alone.
        if (isPanelEmpty) {
            showToolsPanel(0)
            showPanel()
        }
    }

    private fun showPanel() {
        titleView().visibility = View.VISIBLE
        rightActionView().visibility = View.VISIBLE
        errorView().visibility = View.INVISIBLE
    }

    private val isPanelEmpty: Boolean
        get() = supportFragmentManager.findFragmentByTag(SplitStackFragment.Companion.getTag()) == null

    override fun getTitleText(): String = getString(R.string.ck)

    override fun getRightText(): String = getString(R.string.cj)

    private fun currentPosition(): Int {
        // Returns the index of the current clip, or 0 without a player.
        return player?.currentIndex ?: 0
    }

    // =========================================================================
    // Actions
    // =========================================================================

    private fun showToolsPanel(flag: Int, extra: Any? = null) {
        // Flag 0 replaces the container with a split panel that stacks the tools list and the
        // frame strip.
        if (flag == 0) {
            replaceFragment(
                SplitStackFragment.Companion.create(
                    arrayOf(
                        SplitStackFragment.StackInfo(
                            ToolsFragment.newInstance(editParams), ToolsFragment.getTag()
                        ),
                        SplitStackFragment.StackInfo(
                            FrameStripFragment.newInstance(), FrameStripFragment.TAG
                        )
                    )
                ), R.id.dc, SplitStackFragment.Companion.getTag()
            )
        } else if (flag == R.id.u) {
            // Menu and back flags push into slot 0 of the existing split panel. If no split panel
            // is present, they do nothing.
            val panel = supportFragmentManager.findFragmentByTag(SplitStackFragment.Companion.getTag()) as? SplitStackFragment
            if (panel != null) {
                panel.pushFragment(
                    0, SplitStackFragment.StackInfo(
                        MediaMenuFragment.Companion.create(extra as MediaElement),
                        MediaMenuFragment.Companion.getTag()
                    )
                )
            }
        } else if (flag == R.id.s) {
            val panel = supportFragmentManager.findFragmentByTag(SplitStackFragment.Companion.getTag()) as? SplitStackFragment
            if (panel != null) {
                panel.pushFragment(
                    0, SplitStackFragment.StackInfo(
                        ToolsFragment.newInstance(editParams),
                        ToolsFragment.getTag()
                    )
                )
            }
        } else {
            var fragment: BaseToolbarFragment? = null
            var tag: String? = null
            when (flag) {
                R.id.n -> {
                    fragment = BlurFragment.Companion.newInstance(editParams.blurLevel)
                    tag = BlurFragment.Companion.getTag()
                }
                R.id.o -> {
                    fragment = FilterFragment.newInstance(editParams.filterId)
                    tag = FilterFragment.getLogTag()
                }
                R.id.p -> {
                    // Starts from the player's actual fit mode, which can differ from editParams
                    // after a blur preview; it uses 0 when there is no player.
                    fragment =
                            FitModeFragment.Companion.newInstance(if (player != null) player!!.getFitMode() else 0)
                    tag = FitModeFragment.Companion.getTag()
                }
                R.id.q -> {
                    fragment = MusicFragment.newInstance(editParams.item)
                    tag = MusicFragment.getLogTag()
                }
                R.id.r -> {
                    fragment = SortFragment.newInstance()
                    tag = SortFragment.getTag()
                }
                R.id.t -> {
                    fragment = TrimFragment.Companion.create(extra as MediaElement)
                    tag = TrimFragment.Companion.getTag()
                }
                else -> {
                    // Show nothing.
                }
            }
            // Unknown flags leave the container unchanged. Otherwise the tool replaces the whole
            // panel and its title takes the toolbar's place.
            if (fragment != null && tag != null) {
                replaceFragment(
                    fragment, R.id.dc, tag
                )
                showError(fragment.title)
            }
        }
    }

    private fun replaceFragment(fragment: Fragment, containerId: Int, tag: String) {
        // commit() schedules the transaction, so the fragment is not yet findable by tag right
        // after this call returns.
        supportFragmentManager.beginTransaction().replace(containerId, fragment, tag).commit()
    }

    private fun notifyRender() {
        // Asks the GL view for one more frame, so that setting changes show while playback is
        // paused.
        mGlMediaView.requestRender()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Instance state is not saved.
    }

    companion object {

        private val TAG = CommonUtil.getTag(EditMainActivity::class.java)

        /**
         * STATE_READY is 0, the default value of state, so a new activity starts in READY.
         */
        private const val STATE_READY = 0
        private const val STATE_PLAYING = 1
        private const val STATE_PAUSED = 2
        private const val STATE_IDLE = 3
        private const val STATE_COMPLETED = 4
        private const val STATE_SEEKING = 5
        /**
         * Length of one PlaybackTimer tick in milliseconds.
         */
        private const val TIMER_INTERVAL_MS = 100

        fun start(context: Activity) {
            context.startActivity(Intent(context, EditMainActivity::class.java))
        }
    }
}
