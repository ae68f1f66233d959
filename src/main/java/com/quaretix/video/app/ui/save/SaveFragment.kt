/*
 * Shows progress while the first queued media item is rendered with the chosen effects into an MP4
 * in the app storage directory. The file is named from the current time. startSave builds an
 * Observable around SaveSubscriber and runs it on the io scheduler. SaveSubscriber wires a
 * VideoRenderer and VideoAdjustor to either the hardware MediaGenerator or the SoftwareGenerator,
 * which pulls frames through the SourceConfig from createEncodeConfig and reports percent
 * progress. A hardware SaveException is counted in preferences and retried once in software. Once
 * five failures are counted, hardware is no longer tried. Success triggers a media scan, an
 * OutputConfig event and the rate-prompt counter, while failure turns the progress text into a
 * retry control.
 */
package com.quaretix.video.app.ui.save

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.format.DateFormat
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import butterknife.BindView
import butterknife.OnClick

import com.quaretix.filter.config.IFilterId
import com.quaretix.media.MediaDataSource
import com.quaretix.media.MediaGenerator
import com.quaretix.media.MediaPlayer2
import com.quaretix.media.SoftwareGenerator
import com.quaretix.media.model.MediaItem
import com.quaretix.video.R
import com.quaretix.video.app.TheApplication
import com.quaretix.video.app.config.AdConfig
import com.quaretix.video.app.config.Analytics
import com.quaretix.video.app.config.AppConfig
import com.quaretix.video.app.config.RatePrompt
import com.quaretix.video.app.frame.PlaybackConfig as EffectInfo
import com.quaretix.video.app.frame.OutputConfig
import com.quaretix.video.app.glide.MediaQueue
import com.quaretix.video.app.ui.base.BaseFragment
import com.quaretix.video.release.MusicSource
import com.quaretix.video.release.VideoAdjustor
import com.quaretix.video.release.VideoRenderer
import com.quaretix.video.util.CommonUtil
import com.quaretix.video.util.FileUtils as FileUtil
import com.quaretix.video.util.ScreenUtil

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.Callable

import kotlin.properties.Delegates

/**
 * 显示保存进度
 */
class SaveFragment : BaseFragment() {
    @BindView(R.id.eo)
    lateinit var mProgress: ProgressBar
    @BindView(R.id.en)
    lateinit var mProgressText: TextView

    /**
     * Used both as the encoder frame rate and as the step for frame timestamps in nextFrame, so
     * the output always plays at 24 frames per second of rendered time.
     */
    private val frameRate = 24
    /**
     * Starts at 640x640 and is shrunk to the source aspect ratio inside SaveSubscriber. As fields,
     * the adjusted values carry into a retry, where recomputing with the same aspect gives the
     * same size.
     */
    private var videoWidth = 640
    private var videoHeight = 640

    // 播放器出错时置为 true，用于中止生成
    @Volatile
    private var playerFailed = false

    /**
     * Disposed in onDestroy, which makes isCancelled return true and ends the encoder loop of the
     * running attempt.
     */
    private var saveDisposable: Disposable? = null

    override fun getLayoutRes() = R.layout.ax

    /**
     * Set only by newInstance, so reading it in a fragment created any other way throws
     * IllegalStateException from the notNull delegate.
     */
    private var mEffectInfo: EffectInfo by Delegates.notNull()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Saving starts as soon as the view exists, with no user action.
        startSave()
    }

    override fun onBackPressed() {
        // The text is enabled only by the error handler and disabled again by retrySave. A
        // disabled text therefore means a save may still be running, and leaving asks for
        // confirmation first.
        if (!mProgressText.isEnabled) {
            AlertDialog.Builder(context).setTitle(R.string.cq).setMessage(R.string.by)
                    .setNegativeButton(R.string.c1, null).setPositiveButton(R.string.ce) { _, _ -> activity?.finish() }.show()
        } else {
            activity?.finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        saveDisposable?.dispose()
    }

    @OnClick
    fun retrySave() {
        Analytics.logEvent("Save", "RetrySave")
        startSave()
        mProgressText.isEnabled = false
        mProgressText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        mProgressText.text = "0%"
    }

    private fun startSave() {
        // An empty queue returns silently with nothing shown.
        val mediaItem = getFirstMedia() ?: return
        // A missing or unwritable storage directory shows a dialog that finishes the activity.
        val outputDir = getOutputDirectory() ?: run { showErrorAndExit(); return }
        val outputPath = outputDir.path + "/" + DateFormat.format("yyyy-MM-dd-HH-mm-ss", System.currentTimeMillis()) + ".mp4"

        val startTime = System.currentTimeMillis()
        val duration = mediaItem.endTime - mediaItem.startTime

        // Example: with a stored count of 4, hardware is still tried. With 5, software is used,
        // and the disable flag is written and logged only the first time.
        val failedCount = TheApplication.getInt(hardFailedCountKey, 0)
        val useHardware = failedCount < 5
        if (!useHardware && !TheApplication.getBoolean(disableHardwareKey, false)) {
            TheApplication.putBoolean(disableHardwareKey, true)
            Analytics.logEvent("DisableHardware", "1", null)
        }
        // The three flatMap mappers pass each progress value through as a single-item Observable
        // and turn completion into an empty one. They replace only a hardware SaveException with a
        // software attempt, counting that failure as failedCount + 1. A software failure,
        // including one from the fallback, reaches the error consumer.
        saveDisposable = createSaveObservable(outputPath, mediaItem, useHardware)
                .flatMap(ToObservableMapper, Function<Throwable, ObservableSource<out Int>> {
                    if (it is SaveException && it.type == SaveException.Type.Hardware) {
                        TheApplication.putInt(hardFailedCountKey, failedCount + 1)
                        Analytics.logEvent("HardwareFailed", it.toString(), null)
                        createSaveObservable(outputPath, mediaItem, false)
                    } else {
                        Observable.error<Int>(it)
                    }
                }, EmptyCallable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Int> {
                    // A progress of 0 is skipped, so the display keeps its previous text until
                    // real progress arrives.
                    if (it > 0) {
                        mProgressText.text = String.format("%s%%", it)
                        mProgress.progress = it
                    }
                }, Consumer<Throwable> {
                    // Enabling the text makes it the retry control and marks the save as finished
                    // for onBackPressed.
                    mProgressText.isEnabled = true
                    mProgressText.setText(R.string.c8)
                    mProgressText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.fi, 0)
                    Analytics.logEvent("Failed", it.toString(), null)
                    if (AppConfig.DEBUG) {
                        it.printStackTrace()
                        ScreenUtil.showToast(TheApplication.instance, it.toString())
                    }
                }, Action {
                    // Runs only after SaveSubscriber signals onComplete, that is, once progress
                    // reached the duration.
                    scanFile(outputPath)
                    Analytics.logEvent("Success", "Video duration: ${duration / 1000} Elapsed time: ${(System.currentTimeMillis() - startTime) / 1000}", buildEffectLabels())
                    EventBus.getDefault().post(OutputConfig(outputPath))
                    updateRatePrompt()
                })
    }

    private fun createSaveObservable(outputPath: String, mediaItem: MediaItem, useHardware: Boolean): Observable<Int> =
            Observable.create(SaveSubscriber(mediaItem, useHardware, outputPath))

    /**
     * The generator drives this object: nextFrame advances the timestamp and lets the adjustor
     * render that moment, getFrame captures the rendered bitmap, and isCancelled is polled to stop
     * early.
     */
    private fun createEncodeConfig(adjustor: VideoAdjustor, renderer: VideoRenderer, musicSource: MusicSource, mediaItem: MediaItem, outputPath: String, emitter: ObservableEmitter<Int>): MediaDataSource.SourceConfig {
        return object : MediaDataSource.SourceConfig {

            private var time = 0L
            private var frameCount = 0L

            private val items = ArrayList<MediaItem>()

            override fun getFrameTimeMs() = time

            /**
             * Generation stops when the player reported an error (playerFailed set in onError) or when
             * this attempt's emitter is disposed, so disposing on destroy ends the encoder loop.
             */
            override fun isCancelled() = playerFailed || emitter.isDisposed

            override fun getWidth() = videoWidth

            override fun getHeight() = videoHeight

            override fun getFrameRate() = this@SaveFragment.frameRate

            override fun getAudioItems(): ArrayList<MediaItem> {
                // The music track is added on the first call and kept for later calls; with no
                // current item the queue snapshot is used instead.
                if (musicSource.currentItem != null && items.size <= 0) {
                    items.add(MediaItem(1, musicSource.currentItem!!.path, 1, musicSource.currentItem!!.startTime, musicSource.currentItem!!.endTime, 0, 0))
                }
                return if (items.size > 0) items else MediaQueue.instance.snapshot()
            }

            override fun nextFrame() {
                // Post-increment uses the old count, so the first frame is at 0 ms. Example at 24
                // fps: frame 1 gives 1000/24 = 41 ms after integer truncation, and frame 24 gives
                // 1000 ms.
                time = 1000 * frameCount++ / this@SaveFragment.frameRate
                adjustor.updateFrame(time)
            }

            override fun getFrame(): Bitmap? {
                return renderer.captureFrame()
            }

            override fun getDurationMs(): Long {
                val duration = adjustor.totalDuration
                // Falls back to 15000 ms when the adjustor reports no duration yet, so progress
                // still has a positive total.
                return if (duration <= 0) 15000 else duration
            }

            override fun getOutputPath() = outputPath
        }
    }

    private fun createEffectSource(effectInfo: EffectInfo): MusicSource {
        return EffectInfoSource(effectInfo)
    }

    private fun getFirstMedia(): MediaItem? {
        return MediaQueue.instance.getItemAt(0)
    }

    /**
     * Creates the directory when missing. Returns null if creation fails or the directory is not
     * writable.
     */
    private fun getOutputDirectory(): File? {
        val directory = File(AppConfig.getStoragePath())
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                return null
            }
        }
        return if (directory.canWrite()) {
            directory
        } else null
    }

    private fun showErrorAndExit() {
        AlertDialog.Builder(context).setMessage(R.string.bt)
                .setPositiveButton(android.R.string.ok) { _, _ -> activity.finish() }.show()
    }

    /**
     * Returns keys 1 to 4, each only when that setting differs from its default, so a plain save
     * gives an empty map.
     */
    private fun buildEffectLabels(): Map<Int, String> {
        val labels = HashMap<Int, String>()
        if (mEffectInfo.fitMode != 0) {
            labels[1] = "Fit"
        }
        if (mEffectInfo.trimmed) {
            labels[2] = "Trim"
        }
        if (mEffectInfo.mirrored) {
            labels[3] = "Blur"
        }
        if (mEffectInfo.filterId != IFilterId.original) {
            labels[4] = "Filter"
        }
        return labels
    }

    /**
     * savedCount is read before being incremented, so the prompt can appear on the 3rd, 5th, 7th
     * save and so on (stored counts 2, 4, 6). It also needs more than a week since the last
     * prompt, where a missing time counts as 0 and always qualifies, and a locale country other
     * than "ID".
     */
    private fun updateRatePrompt() {
        val country = Locale.getDefault().country
        var savedCount = TheApplication.getInt(saveRateKey, 0)
        val currentTimeMillis = System.currentTimeMillis()
        val longTime = currentTimeMillis - TheApplication.getLong(rateTimeKey, 0L)
        if (savedCount > 0 && savedCount % 2 == 0 && longTime > rateIntervalMs && country != "ID") {
            RatePrompt.showRateDialog(activity)
            TheApplication.putLong(rateTimeKey, currentTimeMillis)
        }
        savedCount += 1
        TheApplication.putInt(saveRateKey, savedCount)
    }

    private fun scanFile(path: String) {
        // Broadcasting the file URI asks the media scanner to index the new video so other apps
        // can see it.
        val uri = Uri.fromFile(File(path))
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
        activity.sendBroadcast(intent)
    }

    private object ToObservableMapper : Function<Int, ObservableSource<out Int>> {
        override fun apply(value: Int): ObservableSource<out Int> = Observable.just(value)
    }

    private object EmptyCallable : Callable<ObservableSource<out Int>> {
        override fun call(): ObservableSource<out Int> = Observable.empty()
    }

    /**
     * Adapts the effect settings to the MusicSource interface the VideoAdjustor reads. The
     * playlist comes live from the media queue on each access.
     */
    private class EffectInfoSource(val effectInfo: EffectInfo) : MusicSource {

        override val playlist: ArrayList<MediaItem>
            get() = MediaQueue.instance.snapshot()

        override val currentItem: MediaItem?
            get() = try {
                // Runs on every read of currentItem. When the item's file fails
                // FileUtil.checkFile, it is copied from the bundled assets into
                // AdConfig.assetDirectory, and the item's path is repointed only if the copy
                // succeeds. An IOException yields null, which the adjustor sees as no current
                // item.
                effectInfo.item?.run {
                    if (!FileUtil.checkFile(path, true)) {
                        val writeSuccess = FileUtil.copyAsset(TheApplication.instance.assets, File(AdConfig.assetDirectory, this.name), AdConfig.assetPrefix + effectInfo.item!!.name)
                        if (writeSuccess) {
                            path = AdConfig.assetDirectory + File.separator + name
                        }
                    }
                    effectInfo.item
                }
            } catch (e: IOException) {
                null
            }

        /**
         * Only level type 1 has a value, the effect blur level; every other type gives -1.
         */
        override fun getLevel(type: Int): Float = if (type == 1) effectInfo.blurLevel else -1f

        override val filterId: Int
            get() = effectInfo.filterId

        override val isMirrored: Boolean
            get() = effectInfo.mirrored
    }

    /**
     * 按硬件或软件编码器生成视频，并发出进度
     */
    private inner class SaveSubscriber(private val mediaItem: MediaItem, private val useHardware: Boolean, private val outputPath: String) : ObservableOnSubscribe<Int> {
        override fun subscribe(emitter: ObservableEmitter<Int>) {
            // Skips all setup when the subscriber was disposed before this attempt started.
            if (emitter.isDisposed) {
                return
            }
            // A player error from an earlier attempt does not cancel this one.
            playerFailed = false
            val renderer = VideoRenderer(TheApplication.instance)
            val adjustor = VideoAdjustor(TheApplication.instance, renderer, VideoAdjustor.VideoMode.GL_VIDEO_SAVER)
            val musicSource = createEffectSource(mEffectInfo)

            adjustor.setFitMode(mEffectInfo.fitMode)
            // Aspect fitting applies only for fit mode 0 without mirroring and needs nonzero
            // source dimensions. Example: a 1920x1080 source on 640x640 gives 640*1920 >=
            // 640*1080, so the height becomes 640*1080/1920 = 360.
            if (mEffectInfo.fitMode == 0 && !mEffectInfo.mirrored) {
                val width = mediaItem.width
                val height = mediaItem.height
                if (width != 0 && height != 0) {
                    if (videoHeight * width >= videoWidth * height) {
                        videoHeight = videoWidth * height / width
                    } else {
                        videoWidth = videoHeight * width / height
                    }
                    // 对齐到 16 的倍数
                    videoHeight = videoHeight + 15 shr 4 shl 4
                    videoWidth = videoWidth + 15 shr 4 shl 4
                }
            }
            adjustor.setMusicSource(musicSource)
            adjustor.setListener(object : VideoAdjustor.AdjustorListener {

                override fun onPrepared() {}

                override fun onSeekComplete(mediaPlayer: MediaPlayer2) {}

                override fun onInfo(what: Int, extra: Int) {}

                override fun onCompletion() {}

                override fun onError() {
                    // Makes isCancelled true, so the generator stops, and a false result then
                    // becomes an error.
                    playerFailed = true
                }
            })
            val generator: MediaDataSource = if (useHardware) MediaGenerator() else SoftwareGenerator()
            // Tags every error from this attempt with the encoder kind, which is what lets
            // startSave decide whether to fall back to software.
            val type = if (useHardware) {
                SaveException.Type.Hardware
            } else {
                SaveException.Type.Software
            }
            generator.setDataProvider(createEncodeConfig(adjustor, renderer, musicSource, mediaItem, outputPath, emitter))
            try {
                // Order matters: the renderer needs the encoder's input surface at the final size
                // before playback and rendering start. generate then blocks this io thread until
                // encoding ends or is cancelled.
                val surface = generator.prepareSurface()
                renderer.attachSurface(surface, videoWidth, videoHeight)
                adjustor.startPlayback()
                renderer.start()
                val result = generator.generate(object : MediaDataSource.ProgressListener {
                    override fun onProgress(progress: Int, duration: Int): Int {
                        if (!emitter.isDisposed) {
                            // Reaching the duration completes the stream instead of emitting 100.
                            // Otherwise the percent is rounded, for example 7500 of 15000 gives
                            // 50.
                            if (progress >= duration) {
                                emitter.onComplete()
                            } else {
                                emitter.onNext(Math.round(progress.toFloat() / duration * 100))
                            }
                        }
                        return progress
                    }
                })
                // A false result is reported only while someone is still subscribed, so a save
                // cancelled by onDestroy produces no error.
                if (!result && !emitter.isDisposed) {
                    emitter.onError(SaveException(type, "generate error generateVideo == false"))
                }
            } catch (e: Throwable) {
                if (!emitter.isDisposed) {
                    val msgBuilder = StringBuilder().append("save error").append("\n\t ").append(e.toString())
                    val stackTraces = e.stackTrace
                    for (i in stackTraces.indices) {
                        val stackTrace = stackTraces[i]
                        msgBuilder.append("\n\t").append(stackTrace.toString())
                    }
                    emitter.onError(SaveException(type, msgBuilder.toString()))
                }
            }
        }
    }

    /**
     * The message is prefixed with the type name, for example "Hardware - ...", and is what gets
     * logged by the analytics calls.
     */
    private class SaveException(val type: Type, message: String) : Exception(type.name + " - " + message) {

        enum class Type {
            Hardware, Software
        }
    }

    companion object {

        /**
         * Used as the fragment tag returned by getTag.
         */
        val className: String = CommonUtil.getClassName(SaveFragment::class.java)

        fun getTag() = className

        private val rateTimeKey = "show_rate_time"
        private val hardFailedCountKey = "hard_failed_cnt"
        private val disableHardwareKey = "disable_hardware"

        /**
         * One week in milliseconds, 604,800,000, which still fits in an Int.
         */
        private val rateIntervalMs = 7 * 24 * 60 * 60 * 1000

        private val saveRateKey = "save_rate"

        /**
         * The required way to create this fragment, because it sets mEffectInfo before
         * onViewCreated starts the save.
         */
        fun newInstance(effectInfo: EffectInfo) =
                SaveFragment().apply {
                    mEffectInfo = effectInfo
                }
    }
}
