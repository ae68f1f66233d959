/*
 * Plays a TrackSource playlist as one continuous timeline by running one child MediaPlayer2 at a
 * time, either a VideoPlayer or an UpdaterPlayer depending on the EngineType. Each track adds
 * endTime − startTime milliseconds to the timeline, and currentIndexOffset holds the global time
 * at which the loaded track begins; adding or subtracting it converts between global and track
 * time. The child calls back into this object, which passes events on to the registered listeners
 * and advances to the next track on completion or when updateFrame runs past the track's end.
 * setPlaylist and setSurface must come before prepare, which does nothing without both.
 */
package com.quaretix.video.player;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import com.quaretix.media.MediaPlayer2;
import com.quaretix.media.MediaPlayer2.CompletionListener;
import com.quaretix.media.MediaPlayer2.ErrorListener;
import com.quaretix.media.MediaPlayer2.InfoListener;
import com.quaretix.media.MediaPlayer2.OnPreparedListener;
import com.quaretix.media.MediaPlayer2.OnSeekCompleteListener;
import com.quaretix.media.MediaPlayer2.OnVideoSizeChangedListener;
import com.quaretix.media.model.MediaItem;
import com.quaretix.video.util.Logger;

public class MultiVideoPlayer extends MediaPlayer2 implements CompletionListener, ErrorListener, OnPreparedListener, OnSeekCompleteListener, InfoListener, OnVideoSizeChangedListener {

    private static String TAG = "VideosPlayer";

    private Surface surface = null;

    private int videoWidth = 0;
    private int videoHeight = 0;
    private int videoRotation = 0;

    private float volume = 0.5f;

    private boolean looping = false;

    private TrackSource playlist = null;

    private MediaPlayer2 currentPlayer = null;
    private MediaPlayer2 nextPlayer = null;

    /**
     * currentIndex is the playlist position of the loaded track, and currentIndexOffset is the
     * global millisecond at which that track starts.
     */
    private int currentIndex = 0;
    private int currentIndexOffset = 0;

    private InfoListener infoListener = null;
    private CompletionListener completionListener = null;
    private OnPreparedListener preparedListener = null;
    private ErrorListener errorListener = null;
    private MediaItem currentEntry = null;

    private OnVideoSizeChangedListener sizeChangedListener = null;
    private OnSeekCompleteListener seekCompleteListener = null;

    /**
     * playing makes a child that finishes preparing start by itself, and firstPrepare limits the
     * prepared listener to one call. pendingCompletion marks that the last track ended without
     * looping, so the next start rewinds to 0.
     */
    private boolean playing = false;
    private boolean firstPrepare = true;
    private boolean pendingCompletion = false;

    private EngineType playerType = EngineType.player;

    public MultiVideoPlayer(EngineType player) {
        this.playerType = player;
    }

    /**
     * Returns null for a null entry or for an EngineType other than player and updater. Otherwise
     * the child gets the current surface and this object as each of its callbacks. It is given the
     * entry's source, an AssetFileDescriptor if present or else the path, trimmed to the start and
     * end times in ms. It is then prepared and given the stored volume.
     */
    private MediaPlayer2 createPlayer(MediaItem entry, Surface surface) {
        MediaPlayer2 mediaPlayer = null;
        if (entry != null) {
            if (EngineType.player == playerType) {
                mediaPlayer = new VideoPlayer();
            } else if (EngineType.updater == playerType) {
                mediaPlayer = new UpdaterPlayer();
            } else return null;

            mediaPlayer.setSurface(surface);
            mediaPlayer.setErrorCallback(this);
            mediaPlayer.setPreparedCallback(this);
            mediaPlayer.setCompletionCallback(this);
            mediaPlayer.setSeekCallback(this);
            mediaPlayer.setSizeCallback(this);
            mediaPlayer.setInfoCallback(this);

            if (entry.getAssetFileDescriptor() != null) {
                mediaPlayer.setDataSource(entry.getAssetFileDescriptor(), (int) entry.getStartTime(), (int) entry.getEndTime());
            } else {
                mediaPlayer.setDataSource(entry.getDataSourcePath(), (int) entry.getStartTime(), (int) entry.getEndTime());
            }

            mediaPlayer.prepare();
            mediaPlayer.setVolume(volume);
        }
        return mediaPlayer;
    }

    /**
     * Linear search by id that returns -1 when there is no playlist, the playlist is empty or no
     * track has the id; id must be non-null.
     */
    private int indexOfEntry(String id) {
        if (playlist != null && playlist.getTrackCount() != 0) {
            for (int i = 0; i < playlist.getTrackCount(); ++i) {
                if (id.equals(playlist.getTrack(i).getId()))
                    return i;
            }
        } else {
            return -1;
        }
        return -1;
    }

    /**
     * Unhooks the child before releasing it, so its late error, size, seek, completion or prepared
     * events no longer reach this player.
     */
    private void releasePlayer(MediaPlayer2 mediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer.setErrorCallback(null);
            mediaPlayer.setSizeCallback(null);
            mediaPlayer.setSurface(null);
            mediaPlayer.setSeekCallback(null);
            mediaPlayer.setCompletionCallback(null);
            mediaPlayer.setPreparedCallback(null);
            mediaPlayer.release();
        }
    }


    private void openEntry(int index) {
        // With no usable playlist or an index past the end, only the index is recorded; prepare
        // later wraps such an index back to 0.
        if (playlist == null || playlist.getTrackCount() == 0 || index >= playlist.getTrackCount()) {
            currentIndex = index;
            return;
        }
        MediaItem entry = playlist.getTrack(index);
        // Reopening the track that is already loaded rewinds the existing child instead of
        // building a new one.
        if (currentPlayer != null && currentEntry != null && entry.getId().equals(currentEntry.getId())) {
            currentPlayer.seekTo(0);
            currentIndexOffset = getEntryStartOffset(index);
            currentIndex = index;
            return;
        }
        releasePlayer(currentPlayer);
        currentPlayer = null;

        releasePlayer(nextPlayer);
        nextPlayer = null;

        currentIndex = index;
        currentEntry = entry;
        currentIndexOffset = getEntryStartOffset(index);
        // Reports the size stored on the entry before its child exists; onVideoSizeChanged keeps
        // these stored values up to date.
        onVideoSizeChanged(this, currentEntry.getVideoWidth(), currentEntry.getVideoHeight(), this.videoRotation);
        try {
            // If creation throws, currentPlayer stays null and the error listener is told.
            currentPlayer = createPlayer(currentEntry, surface);
        } catch (Exception e) {
            e.printStackTrace();
            onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void seekToPosition(int msec) {
        // msec is global time. With tracks (0,4000), (1000,3000) and (0,5000), msec 6000 maps to
        // index 1 and a seek to 6000 − 4000 = 2000 within that track. Positions outside the
        // timeline map to -1 and are ignored.
        int index = indexAtPosition(msec);
        Logger.info(TAG,"seek to "+index);
        if (playlist == null || playlist.getTrackCount() == 0 || index < 0 || index >= playlist.getTrackCount()) {
            return;
        }

        MediaItem entry = playlist.getTrack(index);
        if (currentPlayer != null && currentEntry != null && entry.getId().equals(currentEntry.getId())) {
            currentPlayer.seekTo(msec - currentIndexOffset);
            currentIndex = index;
            return;
        }
        // For a different track, both children are dropped and the new one is built, prepared and
        // then seeked to the track-relative time.
        releasePlayer(currentPlayer);
        currentPlayer = null;
        releasePlayer(nextPlayer);
        nextPlayer = null;

        currentIndex = index;
        currentEntry = entry;
        currentIndexOffset = getEntryStartOffset(index);
        try {
            currentPlayer = createPlayer(currentEntry, surface);
        } catch (Exception e) {
            e.printStackTrace();
            onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        if (currentPlayer != null) {
            currentPlayer.seekTo(msec - currentIndexOffset);
            Logger.info(TAG,"seek to "+index+" time:"+(msec - currentIndexOffset));
        }
    }

    /**
     * Sums the durations of the tracks before index; with durations 4000, 2000 and 5000, index 2
     * starts at 6000 and index 0 starts at 0.
     */
    private int getEntryStartOffset(int index) {
        int timestamp = 0;
        if (playlist != null && playlist.getTrackCount() != 0) {
            for (int i = 0; i < playlist.getTrackCount() && i < index; ++i) {
                MediaItem entry = playlist.getTrack(i);
                timestamp += entry.getEndTime() - entry.getStartTime();
            }
        } else {
            return timestamp;
        }
        return timestamp;
    }

    private int getEntryCount() {
        return playlist == null ? 0 : playlist.getTrackCount();
    }

    /**
     * Looks the loaded track up by id again, so that if the playlist changed, index and offset
     * follow the track's new place. Returns true only when a next track existed and openEntry was
     * called for it.
     */
    private boolean playNextEntry() {
        boolean openedNext = false;
        if (playlist != null) {
            int index = indexOfEntry(currentEntry.getId());
            if (index != currentIndex) {
                currentIndex = index;
                currentIndexOffset = getEntryStartOffset(index);
            }
            if (currentIndex != playlist.getTrackCount() - 1) {
                openEntry(currentIndex + 1);
                openedNext = true;
            }
        }
        return openedNext;
    }

    /**
     * True only when the track now at currentIndex has the same id as the loaded one; false when
     * nothing is loaded or currentIndex points at another track.
     */
    private boolean isCurrentEntryLoaded() {
        if (currentEntry != null) {
            MediaItem entry = playlist.getTrack(currentIndex);
            if (entry.getId().equals(currentEntry.getId()))
                return true;
        }
        return false;
    }

    /**
     * Returns the global start of index, or its end when includeEntry is true. An index past the
     * end is clamped, so with durations 4000, 2000 and 5000, getOffsetOf(1, true) is 6000 and
     * getOffsetOf(9, false) is the total, 11000.
     */
    public int getOffsetOf(int index, boolean includeEntry) {
        int offset = 0;
        if (playlist == null || playlist.getTrackCount() == 0 || (index == 0 && !includeEntry))
            return offset;
        if (index >= playlist.getTrackCount()) {
            index = playlist.getTrackCount();
        }
        for (int i = 0; i < index; ++i) {
            MediaItem entry = playlist.getTrack(i);
            offset += entry.getEndTime() - entry.getStartTime();
        }
        if (includeEntry && index < playlist.getTrackCount()) {
            MediaItem entry = playlist.getTrack(index);
            offset += entry.getEndTime() - entry.getStartTime();
        }
        return offset;
    }

    @Override
    public long updateFrame(long position) {
        if (this.currentPlayer == null) return currentIndexOffset;
        // Converts global time to the child's source time. For track (1000,3000) at offset 4000,
        // position 5000 gives 5000 − 4000 + 1000 = 2000; a result at or below 0 is passed as 0.
        long result = position - currentIndexOffset + currentEntry.getStartTime();
        long rendered = result <= 0 ? this.currentPlayer.updateFrame(0) : this.currentPlayer.updateFrame(result);
        // Out of range for this track, so move on to the next one. The result is -1 when there is
        // no next track or it could not be opened.
        if (rendered < 0 || rendered > (long) (currentIndexOffset + currentEntry.getEndTime() - currentEntry.getStartTime())) {
            if (!playNextEntry() || this.currentPlayer == null) return -1;
            long val = position - (long) currentIndexOffset + (long) currentEntry.getStartTime();
            // After the switch, the same conversion is redone with the new track's offset and
            // start time, and the child's result is shifted back to global time.
            rendered = (long) currentIndexOffset + this.currentPlayer.updateFrame(val > 0 ? val : 0);
        } else {
            rendered = currentIndexOffset + rendered;
        }
        return rendered;
    }

    @Override
    public void prepare() {
        // Needs a non-empty playlist and a surface; the child for currentIndex is built and
        // prepared here through createPlayer.
        if (playlist != null && playlist.getTrackCount() != 0 && surface != null) {
            if (currentIndex >= playlist.getTrackCount()) {
                currentIndex = 0;
            }
            currentEntry = playlist.getTrack(currentIndex);
            currentIndexOffset = getEntryStartOffset(currentIndex);
            currentPlayer = createPlayer(currentEntry, surface);
        }
    }

    @Override
    public void setVolume(float volume) {
        if (currentPlayer != null)
            currentPlayer.setVolume(volume);
        this.volume = volume;
    }

    @Override
    public void seekTo(int msec) {
        seekToPosition(msec);
        // A pending rewind is dropped once the position after the seek is at or past msec, so the
        // next start continues from there instead of going to 0.
        if (pendingCompletion && msec <= getCurrentPosition())
            pendingCompletion = false;
    }

    /**
     * Sources come from the playlist, so this override does nothing.
     */
    @Override
    public void setDataSource(AssetFileDescriptor assetFileDescriptor, int startTime, int endTime) {

    }

    @Override
    public void setSurface(Surface surface) {

        this.surface = surface;

        if (currentPlayer != null)
            currentPlayer.setSurface(this.surface);

        if (nextPlayer != null)
            nextPlayer.setSurface(this.surface);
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
        this.seekCompleteListener = listener;
    }

    private PlaybackListener playbackListener;

    public void setPlaybackListener(PlaybackListener listener) {
        this.playbackListener = listener;
    }

    @Override
    public void setInfoCallback(InfoListener listener) {
        this.infoListener = listener;
    }

    @Override
    public void setSizeCallback(OnVideoSizeChangedListener listener) {
        this.sizeChangedListener = listener;
    }

    @Override
    public void onCompletion(MediaPlayer2 mediaPlayer2) {
        Log.e(TAG, "videos on completion");
        int entryEndingIndex = currentIndex;

        // The 8193 info event carries the index of the track that just ended, and it is only sent
        // while that index lies within the playlist.
        if (currentIndex <= getEntryCount() - 1 && infoListener != null)
            infoListener.onInfo(this, 8193, entryEndingIndex);


        //顺序播放经过最后一个视频时的处理
        if (this.looping || playNextEntry()) {
            // Reached when looping is set, which restarts the same child without calling
            // playNextEntry, or when the next track was opened.
            if (currentPlayer != null)
                currentPlayer.start();
        } else {
            // On the last track without looping, listeners are told of completion and the next
            // start rewinds to 0.
            if (this.completionListener != null)
                this.completionListener.onCompletion(this);
            this.pendingCompletion = true;
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer2 mediaPlayer2, int width, int height, int rotation) {
        // Stores the size on the entry so that openEntry can report it the next time this track is
        // opened.
        if (currentEntry != null) {
            currentEntry.setVideoHeight(height);
            currentEntry.setVideoWidth(width);
        }
        playlist.getTrack(currentIndex);

        this.videoWidth = width;
        this.videoHeight = height;
        this.videoRotation = rotation;

        if (this.sizeChangedListener != null) {
            this.sizeChangedListener.onVideoSizeChanged(this, this.videoWidth, this.videoHeight, this.videoRotation);
        }
    }

    public void setPlaylist(TrackSource playlist) {
        this.playlist = playlist;
    }

    /**
     * Takes a changed copy of a track, such as one with new start or end times. The new times
     * reach the child at once only when the id matches the loaded track; other tracks are read
     * fresh when they are opened.
     */
    public void refreshEntry(String id) {
        if (playlist != null) {
            for (int i = 0; i < playlist.getTrackCount(); ++i) {
                MediaItem entry = playlist.getTrack(i);
                if (entry.getId().equals(id)) {
                    if (currentEntry != null && id.equals(currentEntry.getId())) {
                        currentEntry = entry;
                        if (currentPlayer != null) {
                            currentPlayer.setStartPosition((int) currentEntry.getStartTime());
                            currentPlayer.setEndTime((int) currentEntry.getEndTime());
                        }
                    }
                }
            }
        }
    }


    @Override
    public void setDataSource(String filePath, int startTime, int endTime) {

    }

    @Override
    public boolean onError(MediaPlayer2 mediaPlayer2, int frameworkErrorCode, int implErrorCode) {
        // The source is forwarded unchanged: the child for the child's own errors, and this player
        // when openEntry or seekToPosition fails to build a child. Returns false when no listener
        // is set.
        if (this.errorListener != null) {
            return this.errorListener.onError(mediaPlayer2, frameworkErrorCode, implErrorCode);
        }
        return false;
    }

    @Override
    public void start() {

        // A loaded child keeps its position; openEntry only runs when the current track is not
        // the one loaded.
        if (!isCurrentEntryLoaded())
            openEntry(currentIndex);

        // After the last track has ended, starting again rewinds the whole timeline to 0.
        if (pendingCompletion) {
            seekTo(0);
            pendingCompletion = false;
        }

        if (currentPlayer != null) {
            // Trim times are taken from currentEntry on every start; setting playing lets
            // onPrepared start a child that finishes preparing afterwards.
            currentPlayer.setStartPosition((int) currentEntry.getStartTime());
            currentPlayer.setEndTime((int) currentEntry.getEndTime());
            currentPlayer.start();
            playing = true;
        }

    }

    @Override
    public void setStartPosition(int startTime) {

    }

    @Override
    public void onPrepared(MediaPlayer2 mediaPlayer2) {
        Logger.info(TAG, "video prepared");
        // A child that becomes ready while playing is started right away, so playback continues
        // across track switches. The listener is told only for the first child prepared, with that
        // child as the argument, and not after release.
        if (mediaPlayer2 != null && playing) {
            mediaPlayer2.start();
        }
        if (firstPrepare) {
            firstPrepare = false;
            if (this.preparedListener != null) {
                this.preparedListener.onPrepared(mediaPlayer2);
            }
        }
    }

    @Override
    public boolean onInfo(MediaPlayer2 mediaPlayer2, int what, int extra) {
        if (this.infoListener != null)
            return this.infoListener.onInfo(mediaPlayer2, what, extra);
        else
            return false;
    }

    @Override
    public void pause() {
        // Clearing playing also keeps a child that is still preparing from starting by itself.
        playing = false;
        if (currentPlayer != null)
            currentPlayer.pause();
    }

    @Override
    public void setEndTime(int endTime) {

    }

    @Override
    public void onSeekComplete(MediaPlayer2 mediaPlayer2) {
        if (this.seekCompleteListener != null) {
            this.seekCompleteListener.onSeekComplete(mediaPlayer2);
        }
    }

    /**
     * Walks the tracks, with linepos holding each track's global start. A position on a boundary
     * belongs to the earlier track: with durations 4000, 2000 and 5000, position 4000 gives 0 and
     * 4001 gives 1, while positions above 11000 or below 0 give -1.
     */
    public int indexAtPosition(int position) {
        int linepos = 0;
        if (playlist == null || playlist.getTrackCount() == 0)
            return -1;
        for (int i = 0; i < playlist.getTrackCount(); ++i) {
            MediaItem e = playlist.getTrack(i);
            if (position >= linepos && position <= (long) (linepos + e.getEndTime() - e.getStartTime())) {
                return i;
            }
            linepos += e.getEndTime() - e.getStartTime();
        }
        return -1;
    }

    @Override
    public void release() {
        // Only the children and the flags are reset; playlist, currentIndex and currentEntry are
        // kept, and clearing firstPrepare stops further prepared notifications.
        playing = false;
        firstPrepare = false;
        if (currentPlayer != null)
            currentPlayer.release();
        currentPlayer = null;

        if (nextPlayer != null)
            nextPlayer.release();
        nextPlayer = null;
    }

    @Override
    public int getCurrentPosition() {
        // Global position is the child's position plus the track offset, or just the offset when
        // no child is loaded.
        int position = 0;
        if (currentPlayer != null)
            position = currentPlayer.getCurrentPosition() + currentIndexOffset;
        else
            position = currentIndexOffset;
        return position;
    }

    public int seekToEntry(int index) {
        // Opens the track and returns its global start, for example 6000 for index 2 with
        // durations 4000, 2000 and 5000. The seek-complete listener is called here directly only
        // when the track's start time is 0, and any pending rewind is cancelled.
        openEntry(index);
        if (currentEntry != null && currentEntry.getStartTime() == 0 && this.seekCompleteListener != null)
            this.seekCompleteListener.onSeekComplete(this);

        if (pendingCompletion)
            pendingCompletion = false;
        return getOffsetOf(index, false);
    }

    @Override
    public int getVideoWidth() {
        // Taken from the child only while no size is known; onVideoSizeChanged overwrites it.
        if (videoWidth == 0 && currentPlayer != null)
            videoWidth = currentPlayer.getVideoWidth();
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        if (videoHeight == 0 && currentPlayer != null)
            videoHeight = currentPlayer.getVideoHeight();
        return videoHeight;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public long getTotalDuration() {
        // Sum of all track durations, 11000 for the example above, and 0 without a playlist.
        long duration = 0;
        if (playlist != null) {
            for (int i = 0; i < playlist.getTrackCount(); ++i) {
                duration += playlist.getTrack(i).getEndTime() - playlist.getTrack(i).getStartTime();
            }
        }
        return duration;
    }

}
