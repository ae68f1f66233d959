package com.quaretix.video.app.producer;

import com.quaretix.video.app.frame.VideoFrame;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands thumbnail jobs to the one FrameProducer thread, which is started on the first job and
 * again on the first job after release.
 */
public final class FrameDispatcher {

    private static final FrameDispatcher INSTANCE = new FrameDispatcher();

    private LinkedBlockingQueue<FrameJob> jobs = null;
    private FrameProducer producer = null;

    private FrameDispatcher() {
    }

    public static FrameDispatcher getInstance() {
        return INSTANCE;
    }

    public synchronized void enqueue(VideoFrame frame, FrameCallback callback) {
        if (producer == null) {
            // Each producer gets its own queue, so one being shut down never takes or drops the
            // jobs of the next.
            jobs = new LinkedBlockingQueue<>();
            producer = new FrameProducer(jobs);
            producer.start();
        }
        jobs.add(new FrameJob(frame, callback));
    }

    /**
     * Stops the producer; jobs still waiting are answered with no bitmap.
     */
    public synchronized void release() {
        if (producer != null) {
            producer.shutdown();
            producer = null;
            jobs = null;
        }
    }
}
