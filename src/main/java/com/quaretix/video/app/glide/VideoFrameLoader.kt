/*
 * Lets Glide load a Bitmap for a VideoFrame by handing the frame to the shared FrameDispatcher and
 * blocking the loading thread until the FrameCallback answer arrives. Each fetcher owns one frame,
 * a lock and a done flag, and the answer may come on another thread before or after waiting
 * begins.
 */
package com.quaretix.video.app.glide

import android.graphics.Bitmap
import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.quaretix.video.app.frame.VideoFrame
import com.quaretix.video.app.producer.FrameCallback
import com.quaretix.video.app.producer.FrameDispatcher

class VideoFrameLoader : ModelLoader<VideoFrame, Bitmap> {

    override fun getResourceFetcher(model: VideoFrame, width: Int, height: Int): DataFetcher<Bitmap> {
        return VideoFrameFetcher(model)
    }

    /**
     * Serves one request: once done is set it is never cleared.
     */
    private class VideoFrameFetcher(private val frame: VideoFrame) : DataFetcher<Bitmap>, FrameCallback {
        private val lock = Object()
        private var decodedFrame: Bitmap? = null
        private var done = false

        override fun loadData(priority: Priority): Bitmap? {
            return fetchFrame(priority)
        }

        override fun cleanup() {

        }

        override fun cancel() {
        }

        override fun onFrameReady(frame: VideoFrame, bitmap: Bitmap?) {
            // Set under the lock together with done, so an answer that comes before the fetcher
            // starts waiting is not lost.
            synchronized(lock) {
                decodedFrame = bitmap
                done = true
                lock.notifyAll()
            }
        }

        /**
         * Blocks the calling thread until the producer answers, for up to 100 seconds; on timeout
         * it returns null.
         */
        fun fetchFrame(priority: Priority): Bitmap? {
            FrameDispatcher.getInstance().enqueue(frame, this)
            // An absolute deadline keeps early wake-ups from restarting the wait; woken after 30 s
            // with done still false, the loop waits only the remaining 70000 ms.
            val deadline = System.currentTimeMillis() + 100000L
            synchronized(lock) {
                while (!done) {
                    val left = deadline - System.currentTimeMillis()
                    // On timeout decodedFrame is still null, so null is returned.
                    if (left <= 0) {
                        break
                    }
                    // Waiting releases the lock, which lets onFrameReady enter and set done.
                    lock.wait(left)
                }
                return decodedFrame
            }
        }

        override fun getId(): String {
            // Path and timestamp together form the cache key, so two frames of one video are
            // cached apart.
            return "VFF.com.prome.video " + frame.path + " " + frame.timeStamp
        }
    }
}
