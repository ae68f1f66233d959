package com.quaretix.video.app.producer

import android.graphics.Bitmap
import com.quaretix.video.util.Logger
import com.quaretix.video.release.VideoDecoder
import java.util.concurrent.BlockingQueue

/**
 * Single worker thread that decodes queued frame jobs one at a time with one reusable decoder.
 */
class FrameProducer(private val jobs: BlockingQueue<FrameJob>) : Thread("VFProducer") {
    private val decoder = VideoDecoder()
    @Volatile private var stopRequested = false

    fun shutdown() {
        // This flag marks a requested stop: run() exits on interrupt only when it is set,
        // otherwise an interrupt is swallowed and the loop keeps taking jobs.
        stopRequested = true
        decoder.release()
        this.interrupt()
    }

    override fun run() {
        while (true) {
            try {

                val job = jobs.take()
                val ef = job.frame
                Logger.d("VFP", "ef: " + ef.path)
                var bmp: Bitmap? = null
                try {
                    // The decoder is reopened only when the file changes, so consecutive jobs for
                    // the same path reuse the prepared decoder.
                    if (decoder.path != ef.path) {
                        if (decoder.path != null) {
                            Logger.i("VFP", "release " + decoder.path + " \n " + ef.path)
                            decoder.release()
                        }
                        decoder.width = ef.width
                        decoder.height = ef.height
                        decoder.path = ef.path
                        decoder.prepare()
                        decoder.start()
                    }
                    bmp = decoder.decodeFrame(ef.timeStamp, 1)
                    Logger.d("VFP", "cb : " + ef.path + " " + ef.timeStamp + " " + bmp)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Clears the path, so the next job for this file prepares the decoder again.
                    decoder.release()
                } finally {
                    // Every job is answered, with no bitmap when decoding failed, so the caller
                    // waiting on it is released.
                    job.callback.onFrameReady(ef, bmp)
                }
            } catch (e: InterruptedException) {
                if (this.stopRequested) {
                    // Pending jobs are dropped on shutdown and answered with no bitmap.
                    val dropped = ArrayList<FrameJob>()
                    this.jobs.drainTo(dropped)
                    for (job in dropped) {
                        job.callback.onFrameReady(job.frame, null)
                    }
                    return
                }
            }

        }
    }
}
