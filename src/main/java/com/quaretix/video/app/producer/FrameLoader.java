package com.quaretix.video.app.producer;

import com.quaretix.video.app.frame.VideoFrame;
import com.quaretix.video.app.widget.SparseViewHolder;

/**
 * Fills the row at position with the thumbnail of frame.
 */
public interface FrameLoader {
    void bindFrame(SparseViewHolder holder, VideoFrame frame, int position);
}
