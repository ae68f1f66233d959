package com.quaretix.video.app.producer

import android.graphics.Bitmap
import com.quaretix.video.app.frame.VideoFrame

/**
 * Hears the end of one FrameJob, on the producer thread. The bitmap is null when the frame could
 * not be decoded.
 */
interface FrameCallback {
    fun onFrameReady(frame: VideoFrame, bitmap: Bitmap?)
}
