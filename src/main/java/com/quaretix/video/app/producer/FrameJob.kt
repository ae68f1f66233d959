package com.quaretix.video.app.producer

import com.quaretix.video.app.frame.VideoFrame

/**
 * One thumbnail to decode, and who hears of it.
 */
data class FrameJob(val frame: VideoFrame, val callback: FrameCallback)
