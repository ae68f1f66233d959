package com.quaretix.media;

import android.content.res.AssetFileDescriptor;
import android.view.Surface;

/**
 * Common shape of the clip players: a window [start, end] ms of one source rendered into a
 * Surface, with callbacks that hand back this player.
 */
public abstract class MediaPlayer2 {

    /**
     * player plays in real time (MediaPlayer); updater decodes frame by frame on request (save).
     */
    public enum EngineType {
        player, updater
    }

    public interface PlaybackListener {
    }

    public interface CompletionListener {
        void onCompletion(MediaPlayer2 mp);
    }

    public interface ErrorListener {
        boolean onError(MediaPlayer2 mp, int what, int extra);
    }

    public interface InfoListener {
        boolean onInfo(MediaPlayer2 mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer2 mp);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer2 mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer2 mp, int width, int height, int rotationDegrees);
    }

    public abstract void prepare();

    public abstract void start();

    public abstract void pause();

    public abstract void release();

    public abstract void seekTo(int msec);

    public abstract int getCurrentPosition();

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public abstract void setVolume(float volume);

    /**
     * Brings the output to source time sourceTimeMs and returns the rendered position relative to
     * the start time, or -1 once the window is finished.
     */
    public abstract long updateFrame(long sourceTimeMs);

    public abstract void setDataSource(String path, int startMs, int endMs);

    public abstract void setDataSource(AssetFileDescriptor fd, int startMs, int endMs);

    public abstract void setSurface(Surface surface);

    public abstract void setStartPosition(int startMs);

    public abstract void setEndTime(int endMs);

    public abstract void setCompletionCallback(CompletionListener listener);

    public abstract void setErrorCallback(ErrorListener listener);

    public abstract void setPreparedCallback(OnPreparedListener listener);

    public abstract void setSeekCallback(OnSeekCompleteListener listener);

    public abstract void setInfoCallback(InfoListener listener);

    public abstract void setSizeCallback(OnVideoSizeChangedListener listener);
}
