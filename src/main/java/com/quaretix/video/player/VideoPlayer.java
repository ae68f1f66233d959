/*
 * Wraps an Android MediaPlayer to play one window of a media file, from startOffset to endTime,
 * and reports positions relative to the window start. setDataSource only records the source and
 * window. prepare() then builds the player, routes all of its callbacks to this object and
 * prepares it asynchronously. A start() or seek made before preparation is stored and replayed in
 * onPrepared. A Handler polls the position every 500 ms, and more often near the end time, then
 * calls onCompletion when the window end is reached. Platform callbacks go on to the listeners set
 * through the callback setters.
 */
package com.quaretix.video.player;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import com.quaretix.media.MediaPlayer2;
import com.quaretix.media.MediaPlayer2.CompletionListener;
import com.quaretix.media.MediaPlayer2.ErrorListener;
import com.quaretix.media.MediaPlayer2.InfoListener;
import com.quaretix.media.MediaPlayer2.OnPreparedListener;
import com.quaretix.media.MediaPlayer2.OnSeekCompleteListener;
import com.quaretix.media.MediaPlayer2.OnVideoSizeChangedListener;
import com.quaretix.video.util.Logger;

import java.io.IOException;

public class VideoPlayer extends MediaPlayer2 implements MediaPlayer.OnCompletionListener,
MediaPlayer.OnErrorListener,
MediaPlayer.OnInfoListener,
MediaPlayer.OnPreparedListener,
MediaPlayer.OnSeekCompleteListener,
MediaPlayer.OnVideoSizeChangedListener {
  /**
   * Null until prepare(), and again after release() or a prepare whose data source failed.
   */
  private MediaPlayer player = null;
  /**
   * Window start in player milliseconds; seeks and positions exposed by this class are relative to
   * it.
   */
  private int startOffset = 0;
  /**
   * Absolute player position to seek to once prepared; -1 means no seek is pending.
   */
  private int pendingSeek = -1;
  /**
   * Absolute window end in ms; -1 turns end polling off, and onPrepared replaces any value of 0 or
   * less with the media duration.
   */
  private int endTime = -1;
  /**
   * Set once the end is reported, so the completion listener fires once per end; start() then
   * rewinds to the window start.
   */
  private boolean completed = false;
  private boolean playing = false;
  private String dataSourcePath = null;
  private int scalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
  private Surface surface = null;
  private InfoListener infoListener = null;
  private OnVideoSizeChangedListener sizeListener = null;
  private CompletionListener completionListener = null;
  private OnPreparedListener preparedListener = null;
  private ErrorListener errorListener = null;
  private OnSeekCompleteListener seekListener = null;

  /**
   * Used only when dataSourcePath is null.
   */
  private AssetFileDescriptor fileDescriptor = null;
  private boolean prepared = false;
  /**
   * True after stop() on a prepared player, which tells start() to call prepareAsync again.
   */
  private boolean stopped = false;
  /**
   * A start() asked for before preparation; onPrepared replays it.
   */
  private boolean startPending = false;
  /**
   * Set by the first rendered video frame; with a surface attached, no end is reported before it.
   */
  private boolean renderStarted = false;

  protected Handler progressHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        // Polls the playback position to detect the end time
        case 0: {
          // Drops queued polls, so at most one stays pending after this run reschedules.
          VideoPlayer.this.progressHandler.removeMessages(0);
          if (VideoPlayer.this.player != null) {
            int mCurrentPosition;
            try {
              mCurrentPosition = VideoPlayer.this.player.getCurrentPosition();
            } catch (IllegalStateException e) {
              // The position is unreadable in this player state, so polling stops until start,
              // setStartPosition or setEndTime sends message 0 again.
              break;
            }
            Logger.log("elementplayer", " mCurrentPosition: " + mCurrentPosition + ", endtime:" + VideoPlayer.this.endTime);
            // Example with endTime 10000: position 9000 polls again in 500 ms, position 9600 waits
            // for the end, and position 9970 (within 50 ms) or 10000 or more counts as reached.
            if (-1 != VideoPlayer.this.endTime && VideoPlayer.this.endTime < mCurrentPosition + 500) {
              if (mCurrentPosition < VideoPlayer.this.endTime && (VideoPlayer.this.endTime >= mCurrentPosition + 50 || VideoPlayer.this.endTime < mCurrentPosition)) {
                if (VideoPlayer.this.endTime > mCurrentPosition) {
                  // Wakes 40 ms early when more than 50 ms remain, so 400 ms left gives a 360 ms
                  // delay; otherwise it waits the exact remainder.
                  VideoPlayer.this.progressHandler.sendEmptyMessageDelayed(0, VideoPlayer.this.endTime - mCurrentPosition > 50 ?
                      (long) (VideoPlayer.this.endTime - mCurrentPosition - 40) : VideoPlayer.this.endTime - mCurrentPosition);
                }
                break;
              }
              //Processing end time
              if (!VideoPlayer.this.completed) {
                // With a surface, the end is only reported once a video frame has rendered; until
                // then the position is polled again.
                if (VideoPlayer.this.renderStarted || VideoPlayer.this.surface == null) {
                  VideoPlayer.this.onCompletion(player);
                  Logger.log("elementplayer", "on Completion mCurrentPosition: " + mCurrentPosition + ", endtime:" + VideoPlayer.this.endTime);
                } else {
                  VideoPlayer.this.progressHandler.sendEmptyMessageDelayed(0, 40);
                }
              }
              break;
            }
            // Far from the end, or with no end set, it checks again in 500 ms for as long as a
            // player exists.
            VideoPlayer.this.progressHandler.sendEmptyMessageDelayed(0, 500);
          }
          break;
        }
        default:
          break;
      }
    }
  };

  private int videoWidth = 0;
  private int videoHeight = 0;

  @Override
  public void prepare() {
    // Builds a player only when a source is recorded and none exists, so repeated calls do nothing
    // until release() or a failed source clears it.
    if ((this.dataSourcePath != null || this.fileDescriptor != null) && this.player == null) {
      this.player = new MediaPlayer();
      this.prepared = false;
      try {
        if (this.dataSourcePath != null) {
          // A path takes precedence over a descriptor.
          this.player.setDataSource(this.dataSourcePath);
        } else if (this.fileDescriptor != null) {
          this.player.setDataSource(this.fileDescriptor.getFileDescriptor(), this.fileDescriptor.getStartOffset(), this.fileDescriptor.getLength());
}
        // The surface may be null; the end poll then reports completion without waiting for a
        // rendered frame.
        this.player.setSurface(this.surface);
        this.player.setVideoScalingMode(this.scalingMode);
        this.player.setOnCompletionListener(this);
        this.player.setOnPreparedListener(this);
        this.player.setOnVideoSizeChangedListener(this);
        this.player.setOnErrorListener(this);
        this.player.setOnSeekCompleteListener(this);
        this.player.setOnInfoListener(this);
        // Returns at once; onPrepared sets prepared and applies the pending seek and start.
        this.player.prepareAsync();
        Logger.log("Music", "prepare video:" + this.dataSourcePath);
      } catch (IOException e) {
        e.printStackTrace();
        // Dropped, so prepare() can be called again, and the failure reaches the error listener.
        this.player.release();
        this.player = null;
        this.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
      }
    }
  }

  @Override
  public void setVolume(float volume) {
    if (this.player != null) {
      this.player.setVolume(volume, volume);
    }
  }

  @Override
  public long updateFrame(long offset) {
    // Takes no part in frame timing here and always returns 0.
    return 0;
  }

  @Override
  public void seekTo(int offset) {
    Logger.log("ElementPlayer", "seek to " + offset);
    if (this.player != null) {
      if (this.prepared) {
        // The offset is window-relative, so startOffset 2000 and offset 500 seek to 2500 ms.
        this.player.seekTo(this.startOffset + offset);
        Logger.log("ElementPlayer", "seek to real" + (this.startOffset + offset));
      } else {
        // Kept as an absolute position; onPrepared applies it in place of startOffset.
        this.pendingSeek = this.startOffset + offset;
      }
      // Clearing this lets the end be reported again and stops start() from rewinding.
      if (this.completed) {
        this.completed = false;
      }
    }
  }

  @Override
  public void setDataSource(AssetFileDescriptor fd, int start, int end) {
    // Nothing reaches the platform player here; prepare() must follow.
    this.fileDescriptor = fd;
    this.startOffset = start;
    this.endTime = end;
  }

  @Override
  public void setSurface(Surface surface) {
    // Reaches only a player built by a later prepare(); an existing player keeps its surface.
    this.surface = surface;
  }

  @Override
  public void setCompletionCallback(CompletionListener listener) {
    this.completionListener = listener;
  }

  @Override
  public void setErrorCallback(ErrorListener listener) {
    this.errorListener = listener;
  }

  @Override
  public void setPreparedCallback(OnPreparedListener listener) {
    this.preparedListener = listener;
  }

  @Override
  public void setSeekCallback(OnSeekCompleteListener listener) {
    this.seekListener = listener;
  }

  @Override
  public void setInfoCallback(InfoListener listener) {
    this.infoListener = listener;
  }

  @Override
  public void setSizeCallback(OnVideoSizeChangedListener listener) {
    this.sizeListener = listener;
  }

  @Override
  public void setDataSource(String path, int start, int end) {
    this.dataSourcePath = path;
    this.startOffset = start;
    this.endTime = end;

  }

  @Override
  public void start() {
    // Does nothing before prepare() has built a player.
    if (this.player != null) {
      if (this.completed) {
        // A restart after completion rewinds to the window start, not to position 0.
        this.player.seekTo(this.startOffset);
      }
      if (!this.prepared) {
        if (this.stopped) {
          // A stopped MediaPlayer must be prepared again; onPrepared then starts it.
          this.stopped = false;
          this.player.prepareAsync();
        }
        // onPrepared calls start() again once the player is ready.
        this.startPending = true;
      } else {
        this.player.start();
        this.playing = true;
        // Starts end-of-window polling.
        this.progressHandler.sendEmptyMessage(0);
        this.completed = false;
        if (this.surface == null) {
          Logger.log("ElementPlayer", "music played");
        }
      }
    }
  }

  @Override
  public void setStartPosition(int start) {
    this.startOffset = start;
    if (this.player != null) {
      // The player seeks only forward to a new start, never back.
      if (this.player.getCurrentPosition() < this.startOffset) {
        this.player.seekTo(this.startOffset);
      }
    }
    // Polling restarts even while paused; each poll reschedules only while a player exists.
    this.progressHandler.removeMessages(0);
    this.progressHandler.sendEmptyMessage(0);
  }

  @Override
  public void pause() {
    // Polling stops while paused, and start() resumes it.
    this.progressHandler.removeMessages(0);
    // Pauses only a player this class has started.
    if (this.player != null && this.playing) {
      this.player.pause();
      this.playing = false;
    }

  }

  @Override
  public void setEndTime(int value) {
    this.endTime = value;
    // Restarts polling so the new end is checked at once.
    this.progressHandler.removeMessages(0);
    this.progressHandler.sendEmptyMessage(0);
  }

  @Override
  public void release() {
    this.progressHandler.removeMessages(0);
    // Clearing player lets a later prepare() build a new one, while the descriptor, window and
    // info listener are kept.
    if (this.player != null) {
      this.player.release();
      this.player = null;
    }
    this.dataSourcePath = null;
    this.surface = null;
    this.sizeListener = null;
    this.seekListener = null;
    this.preparedListener = null;
    this.completionListener = null;
    this.errorListener = null;

  }

  @Override
  public int getCurrentPosition() {
    // The position is clamped to 0 before the window start; a player at 2500 with startOffset 2000
    // gives 500.
    return this.player != null && this.player.getCurrentPosition() > this.startOffset ? this.player.getCurrentPosition() - this.startOffset : 0;
  }

  @Override
  public int getVideoWidth() {
    // Cached once nonzero; onVideoSizeChanged overwrites the cache.
    if (this.videoWidth == 0 && this.player != null) {
      this.videoWidth = this.player.getVideoWidth();
    }
    return this.videoWidth;
  }

  @Override
  public int getVideoHeight() {
    if (this.videoHeight == 0 && this.player != null) {
      this.videoHeight = this.player.getVideoHeight();
    }
    return this.videoHeight;
  }

  public void stop() {
    this.progressHandler.removeMessages(0);
    if (this.player != null) {
      this.player.stop();
      // The player is marked for re-preparation only if it had been prepared.
      this.stopped = this.prepared;
      this.prepared = false;
      this.playing = false;
      // The next start() prepares it again and plays from the window start.
      this.seekTo(0);
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    if (this.player != null) {
      // Pauses instead of stopping, so start() can seek back and play without preparing again;
      // both the poll and the platform's own end arrive here.
      this.player.pause();
    }
    // The completed flag makes the listener fire once, whichever source reports the end first.
    if (this.completionListener != null && !this.completed) {
      this.completionListener.onCompletion(this);
    }
    this.completed = true;

  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    if (this.errorListener != null) {
      // Code -38 is not forwarded; returning true still tells MediaPlayer the error was handled,
      // so it does not call onCompletion.
      if (what != -38) {
        this.errorListener.onError(this, what, extra);
      }
    }

    return true;
  }

  @Override
  public boolean onInfo(MediaPlayer mp, int what, int extra) {
    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
      this.renderStarted = true;
    }
    if (this.infoListener != null) {
      this.infoListener.onInfo(this, what, extra);
    }

    return true;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    Logger.log("Music", "player onprepared:" + dataSourcePath);
    // Set before the replayed start() below, so that call plays instead of deferring again.
    this.prepared = true;
    if (this.player != null) {
      // A stored seek wins; otherwise a nonzero window start is sought so playback begins inside
      // the window.
      if (this.pendingSeek >= 0) {
        Logger.log("ElementPlayer", "seek to real onprepared" + this.pendingSeek);
        this.player.seekTo(this.pendingSeek);
        this.pendingSeek = -1;
      } else if (this.startOffset != 0) {
        Logger.log("ElementPlayer", "seek to real onprepared 2" + this.startOffset);
        this.player.seekTo(this.startOffset);
      }
      if (this.endTime <= 0) {
        // With no end given, the window runs to the media duration, so polling reports completion
        // there.
        this.endTime = this.player.getDuration();
      }
      if (this.startPending) {
        this.startPending = false;
        this.start();
      }
    }

    if (this.preparedListener != null) {
      this.preparedListener.onPrepared(this);
    }
  }

  @Override
  public void onSeekComplete(MediaPlayer mp) {
    // mp is the platform player, so this logs the absolute position.
    Logger.log("ElementPlayer", "seek to done " + mp.getCurrentPosition());
    if (this.seekListener != null) {
      this.seekListener.onSeekComplete(this);
    }
  }

  @Override
  public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
    // Cached for getVideoWidth and getVideoHeight; the listener gets 0 as its fourth argument.
    this.videoWidth = w;
    this.videoHeight = h;
    if (this.sizeListener != null) {
      this.sizeListener.onVideoSizeChanged(this, w, h, 0);
    }

  }
}
