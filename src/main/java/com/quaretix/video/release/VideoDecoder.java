package com.quaretix.video.release;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * Takes still frames out of one video file for the thumbnail strip, sized to width x height (the
 * middle of the frame is kept when the aspect differs). Set path, width and height, then prepare
 * and start; release drops the file and clears path.
 */
public class VideoDecoder {

    private String path = null;
    private int width = 0;
    private int height = 0;
    private MediaMetadataRetriever retriever = null;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Opens the file at path. Throws when it can't be read.
     */
    public synchronized void prepare() {
        releaseRetriever();
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
    }

    public void start() {
    }

    /**
     * The frame at timeMs, picked as option says (a MediaMetadataRetriever OPTION_*), or null when
     * there is none.
     */
    public synchronized Bitmap decodeFrame(long timeMs, int option) {
        if (retriever == null) {
            return null;
        }
        Bitmap frame = retriever.getFrameAtTime(timeMs * 1000L, option);
        if (frame == null || width <= 0 || height <= 0
                || (frame.getWidth() == width && frame.getHeight() == height)) {
            return frame;
        }
        int sourceWidth = frame.getWidth();
        int sourceHeight = frame.getHeight();
        int cropWidth = sourceWidth;
        int cropHeight = sourceHeight;
        if ((long) sourceWidth * height > (long) sourceHeight * width) {
            cropWidth = Math.max(1, (int) ((long) sourceHeight * width / height));
        } else {
            cropHeight = Math.max(1, (int) ((long) sourceWidth * height / width));
        }
        Bitmap cropped = frame;
        if (cropWidth != sourceWidth || cropHeight != sourceHeight) {
            cropped = Bitmap.createBitmap(frame, (sourceWidth - cropWidth) / 2, (sourceHeight - cropHeight) / 2, cropWidth, cropHeight);
        }
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, width, height, true);
        if (cropped != frame && cropped != scaled) {
            cropped.recycle();
        }
        if (frame != scaled) {
            frame.recycle();
        }
        return scaled;
    }

    public synchronized void release() {
        releaseRetriever();
        path = null;
    }

    private void releaseRetriever() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            retriever = null;
        }
    }
}
