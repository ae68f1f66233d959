package com.quaretix.video.app.glide

import android.graphics.Bitmap
import com.bumptech.glide.i_2
import com.bumptech.glide.load.a.c_2
import com.bumptech.glide.load.c.l
import com.quaretix.video.app.frame.VideoFrame
import com.quaretix.video.app.producer.FrameCallback
import com.quaretix.video.app.producer.FrameDispatcher

/**
 * Glide model loader that turns a VideoFrame into a Bitmap by handing the decode to
 * FrameDispatcher and blocking until the producer calls back.
 */
class VideoFrameLoader : l<VideoFrame, Bitmap> {

    override fun a(model: VideoFrame, width: Int, height: Int): c_2<Bitmap> {
        return VideoFrameFetcher(model)
    }

    private class VideoFrameFetcher(private val frame: VideoFrame) : c_2<Bitmap>, FrameCallback {
        private val lock = Object()
        @Volatile private var decodedFrame: Bitmap? = null

        override fun a(priority: i_2): Bitmap? {
            return fetchFrame(priority)
        }

        override fun a() {

        }

        override fun c() {
        }

        override fun onFrameReady(frame: VideoFrame, bitmap: Bitmap) {
            // Set before notify so the waiting thread reads the bitmap once woken; the field is
            // volatile for that cross-thread read.
            decodedFrame = bitmap
            synchronized(lock) {
                lock.notify()
            }
        }

        /**
         * Blocks the calling thread for up to 100 seconds; on timeout it returns whatever
         * decodedFrame holds, which is null if no callback arrived.
         */
        fun fetchFrame(priority: i_2): Bitmap? {
            FrameDispatcher.instance.enqueue(frame, this)
            synchronized(lock) {
                lock.wait(100000L)
            }
            return decodedFrame
        }

        override fun b(): String {
            // Cache key combines path and timestamp, so each frame of each file is cached
            // separately.
            return "VFF.com.prome.video " + frame.path + " " + frame.timeStamp
        }
    }
}
