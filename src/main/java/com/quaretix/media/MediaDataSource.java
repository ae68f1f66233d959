package com.quaretix.media;

import android.graphics.Bitmap;
import android.view.Surface;

import com.quaretix.media.model.MediaItem;

import java.util.ArrayList;

/**
 * A generator that writes the frames and audio a SourceConfig supplies into one output file.
 */
public interface MediaDataSource {

    /**
     * The surface the frames are to be drawn to, or null when the generator takes them as
     * Bitmaps from SourceConfig.getFrame.
     */
    Surface prepareSurface();

    void setDataProvider(SourceConfig config);

    /**
     * Runs the whole encode; true when every track was written to the end.
     */
    boolean generate(ProgressListener listener) throws Exception;

    /**
     * What to generate, and the clock the generator drives frame by frame.
     */
    interface SourceConfig {
        int getWidth();

        int getHeight();

        int getFrameRate();

        boolean isCancelled();

        long getDurationMs();

        String getOutputPath();

        /**
         * One item is copied through as it is; several are merged in list order.
         */
        ArrayList<MediaItem> getAudioItems();

        /**
         * Moves the clock one frame on and brings the source to that time.
         */
        void nextFrame();

        /**
         * The time of the current frame, in ms.
         */
        long getFrameTimeMs();

        /**
         * Draws the current frame to the surface from prepareSurface and returns null, or returns
         * it as a Bitmap when there is no such surface.
         */
        Bitmap getFrame();
    }

    interface ProgressListener {
        /**
         * Both values are in milliseconds; progress equals total once generation is done.
         */
        int onProgress(int progressMs, int totalMs);
    }
}
