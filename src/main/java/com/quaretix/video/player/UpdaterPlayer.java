/*
 * Decodes one clip's video track frame by frame into a Surface with MediaExtractor and MediaCodec,
 * advancing only when asked for a time rather than by a clock. The data source and surface setters
 * must be called before prepare. prepare picks the first video track, hands rotation to the caller
 * instead of the decoder, seeks to the start time, and then reports size and readiness, or reports
 * an error. updateFrame feeds samples and drains output until a frame at or after the requested
 * time appears, renders it, and remembers it so repeated or nearby requests cost nothing.
 * updateFrame takes an absolute source time, while its result, seekTo and getCurrentPosition count
 * from startTime.
 */
package com.quaretix.video.player;

import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.Surface;

import com.quaretix.media.MediaPlayer2;
import com.quaretix.video.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Player for saving: decodes the window [start, end] ms of a clip's video track into the surface,
 * one frame per updateFrame call, on the caller's thread (no Looper needed). prepare() is
 * synchronous and fires the size and prepared callbacks before it returns. There is no audio.
 */
public class UpdaterPlayer extends MediaPlayer2 {

  private static final String TAG = "UpdaterPlayer";
  /**
   * Microseconds each dequeue call may wait, 10 ms; MAX_TRIES passes of 10 ms make the 5 s bound.
   */
  private static final long TIMEOUT_US = 10000;
  // Bounds one decode request: about 5 s of waiting on a codec that never answers.
  private static final int MAX_TRIES = 500;

  /**
   * prepare tries the path first, so the file descriptor is used only while dataSourcePath is
   * null.
   */
  private String dataSourcePath = null;
  private AssetFileDescriptor fileDescriptor = null;
  private int startTime = 0;
  /**
   * 0 or less leaves the window without an end, since pastEnd checks only when endTime > 0.
   */
  private int endTime = -1;
  private Surface surface = null;

  private CompletionListener completionListener = null;
  private ErrorListener errorListener = null;
  private OnPreparedListener preparedListener = null;
  private OnSeekCompleteListener seekListener = null;
  private InfoListener infoListener = null;
  private OnVideoSizeChangedListener sizeListener = null;

  private MediaExtractor extractor = null;
  private MediaCodec decoder = null;
  private ByteBuffer[] inputBuffers = null;
  private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
  /**
   * inputDone stops feedInput once end of stream is queued; outputDone makes updateFrame return -1
   * once the decoder signalled end of stream or passed endTime. Only seekInternal clears both.
   */
  private boolean inputDone = false;
  private boolean outputDone = false;
  // pts (us) of the frame last rendered, and the last source time asked for; -1 for none.
  private long lastRenderedUs = -1;
  private long lastRequestUs = -1;

  private int videoWidth = 0;
  private int videoHeight = 0;
  private int rotation = 0;
  private boolean playing = false;

  @Override
  public void prepare() {
    // A failed prepare leaves decoder null through releaseCodec, so prepare can be tried again.
    if (decoder != null) return;
    try {
      // Thrown here and caught below, so a missing surface or source reaches errorListener instead
      // of the caller.
      if (surface == null) throw new IllegalStateException("no surface");
      extractor = new MediaExtractor();
      if (dataSourcePath != null) {
        extractor.setDataSource(dataSourcePath);
      } else if (fileDescriptor != null) {
        extractor.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
      } else {
        throw new IllegalStateException("no data source");
      }

      MediaFormat format = null;
      String mime = null;
      // Only the first video track is selected, so readSampleData returns only its samples.
      for (int i = 0; i < extractor.getTrackCount(); ++i) {
        MediaFormat f = extractor.getTrackFormat(i);
        String m = f.getString(MediaFormat.KEY_MIME);
        if (m != null && m.startsWith("video/")) {
          extractor.selectTrack(i);
          format = f;
          mime = m;
          break;
        }
      }
      if (format == null) throw new IOException("no video track in " + dataSourcePath);

      int width = format.containsKey(MediaFormat.KEY_WIDTH) ? format.getInteger(MediaFormat.KEY_WIDTH) : 0;
      int height = format.containsKey(MediaFormat.KEY_HEIGHT) ? format.getInteger(MediaFormat.KEY_HEIGHT) : 0;
      if (format.containsKey(MediaFormat.KEY_ROTATION)) {
        rotation = format.getInteger(MediaFormat.KEY_ROTATION);
        // The renderer turns the frame itself (TextureDrawer), so the decoder must not.
        format.setInteger(MediaFormat.KEY_ROTATION, 0);
      }
      // The size reported is the displayed one, as MediaPlayer reports it.
      if (rotation == 90 || rotation == 270) {
        // A 1920x1080 track with rotation 90 is reported as 1080 wide and 1920 high.
        videoWidth = height;
        videoHeight = width;
      } else {
        videoWidth = width;
        videoHeight = height;
      }

      // configure with the surface must come before start, and getInputBuffers is only valid once
      // started.
      decoder = MediaCodec.createDecoderByType(mime);
      decoder.configure(format, surface, null, 0);
      decoder.start();
      inputBuffers = decoder.getInputBuffers();
      // seekInternal needs both extractor and decoder, so it runs last.
      seekInternal(startTime);
    } catch (Exception e) {
      // Any failure in setup ends here: the partial codec and extractor are released, the listener
      // gets MEDIA_ERROR_UNKNOWN, and neither size nor prepared fires.
      Logger.log(TAG, "prepare failed: " + e);
      releaseCodec();
      if (errorListener != null) {
        errorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
      }
      return;
    }

    if (sizeListener != null) {
      sizeListener.onVideoSizeChanged(this, videoWidth, videoHeight, rotation);
    }
    if (preparedListener != null) {
      preparedListener.onPrepared(this);
    }
  }

  private void seekInternal(long ms) {
    // Decoding must begin at a key frame, so the extractor goes to the sync sample at or before ms
    // and flush drops buffers from the old position. Clearing lastRequestUs keeps the next
    // updateFrame from seeing a backward request and seeking again.
    extractor.seekTo(ms * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    decoder.flush();
    inputDone = false;
    outputDone = false;
    lastRenderedUs = -1;
    lastRequestUs = -1;
  }

  private boolean pastEnd(long ptsUs) {
    // With endTime 3000 the limit is 3,000,000 us: a frame at exactly 3,000,000 is kept, one at
    // 3,033,333 is past the end.
    return endTime > 0 && ptsUs > endTime * 1000L;
  }

  private void feedInput() {
    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
    // No free input buffer within 10 ms: nothing is queued and the caller's loop tries again.
    if (index < 0) return;
    ByteBuffer buffer = inputBuffers[index];
    buffer.clear();
    int size = extractor.readSampleData(buffer, 0);
    long sampleTime = extractor.getSampleTime();
    // End of stream goes in when the extractor has no sample left (size -1) or the next one lies
    // past endTime.
    if (size < 0 || pastEnd(sampleTime)) {
      decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      inputDone = true;
    } else {
      decoder.queueInputBuffer(index, 0, size, sampleTime, 0);
      extractor.advance();
    }
  }

  /**
   * Renders the first frame at or after sourceTimeMs into the surface and returns its time
   * relative to the start time, or -1 when the window has no such frame (end of stream or past
   * the end time).
   */
  @Override
  public long updateFrame(long sourceTimeMs) {
    if (decoder == null) return -1;
    long targetUs = sourceTimeMs * 1000L;
    try {
      // Forward requests go on decoding from where the previous call stopped, so sequential frames
      // need no seek.
      if (lastRequestUs >= 0 && targetUs < lastRequestUs) {
        // Going back: start again from the sync frame before the target.
        seekInternal(sourceTimeMs);
      }
      // Set after the possible seek, because seekInternal resets it to -1.
      lastRequestUs = targetUs;

      // No frame lies between the previous request and the frame shown for it.
      if (lastRenderedUs >= 0 && targetUs <= lastRenderedUs) {
        // With startTime 2000 and a last frame at 2,533,000 us, a request for 2500 ms returns 533
        // without decoding.
        return lastRenderedUs / 1000 - startTime;
      }

      // Each pass feeds at most one sample and takes at most one output buffer; negative indexes
      // such as try-again-later or a format change only use up a try.
      for (int tries = 0; !outputDone && tries < MAX_TRIES; ++tries) {
        if (!inputDone) feedInput();
        int index = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
        if (index < 0) continue;

        boolean endOfStream = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        long ptsUs = bufferInfo.presentationTimeUs;
        // An end-of-stream buffer that still holds data counts as a frame.
        boolean hasFrame = !endOfStream || bufferInfo.size > 0;
        // Frames before the target are released unrendered, which is how decoding from the earlier
        // sync frame catches up to the exact time.
        if (hasFrame && !pastEnd(ptsUs) && ptsUs >= targetUs) {
          decoder.releaseOutputBuffer(index, true);
          lastRenderedUs = ptsUs;
          return ptsUs / 1000 - startTime;
        }
        decoder.releaseOutputBuffer(index, false);
        if (endOfStream || pastEnd(ptsUs)) {
          outputDone = true;
        }
      }
    } catch (IllegalStateException e) {
      Logger.log(TAG, "decode failed: " + e);
      outputDone = true;
    }
    // Also reached after MAX_TRIES without a frame; outputDone stays false then, so the next call
    // tries again.
    return -1;
  }

  @Override
  public void seekTo(int msec) {
    if (decoder != null) {
      try {
        // msec counts from the start time, so seekTo(0) returns to startTime; the listener hears
        // of the seek even when unprepared or failed.
        seekInternal(startTime + msec);
      } catch (IllegalStateException e) {
        Logger.log(TAG, "seek failed: " + e);
      }
    }
    if (seekListener != null) {
      seekListener.onSeekComplete(this);
    }
  }

  @Override
  public int getCurrentPosition() {
    // 0 before any frame or after a seek; a frame before startTime gives 0 here, though
    // updateFrame returns it as negative.
    if (lastRenderedUs < 0) return 0;
    return (int) Math.max(0, lastRenderedUs / 1000 - startTime);
  }

  @Override
  public int getVideoWidth() {
    return videoWidth;
  }

  @Override
  public int getVideoHeight() {
    return videoHeight;
  }

  @Override
  public void start() {
    playing = true;
  }

  @Override
  public void pause() {
    playing = false;
  }

  @Override
  public void setVolume(float volume) {
  }

  @Override
  public void setDataSource(String path, int startMs, int endMs) {
    // Only stored; prepare reads them, so a new source takes effect after release and prepare.
    this.dataSourcePath = path;
    this.startTime = startMs;
    this.endTime = endMs;
  }

  @Override
  public void setDataSource(AssetFileDescriptor fd, int startMs, int endMs) {
    this.fileDescriptor = fd;
    this.startTime = startMs;
    this.endTime = endMs;
  }

  @Override
  public void setSurface(Surface surface) {
    this.surface = surface;
  }

  @Override
  public void setStartPosition(int startMs) {
    // Moves only the offset used for returned times and seekTo; the decoder stays where it is.
    this.startTime = startMs;
  }

  @Override
  public void setEndTime(int endMs) {
    // Takes effect at once, as pastEnd reads endTime on every check.
    this.endTime = endMs;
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

  private void releaseCodec() {
    if (decoder != null) {
      try {
        // stop can throw on a codec in an error state; release still runs after the log.
        decoder.stop();
      } catch (IllegalStateException e) {
        Logger.log(TAG, "stop failed: " + e);
      }
      decoder.release();
      // Fields are nulled, so a second call finds nothing to release and prepare can build a new
      // codec.
      decoder = null;
    }
    inputBuffers = null;
    if (extractor != null) {
      extractor.release();
      extractor = null;
    }
  }

  @Override
  public void release() {
    playing = false;
    releaseCodec();
  }
}
