/*
 * Drives playback or export of a multi-clip playlist through a RenderHost, with an optional
 * background music track. setMusicSource must come before startPlayback. startPlayback gives the
 * host's renderer a RenderConfig that reads this object's fields and the music source on each
 * query. It then builds a MultiVideoPlayer, with its engine chosen by mode, whose callbacks record
 * the video size and forward events to the AdjustorListener. resume, pause, the seek calls and
 * track changes keep the video player, the music player and the host's render mode in step. In
 * saver mode, updateFrame steps the player to a given time and marks each new frame as pending in
 * the renderer.
 */
package com.quaretix.video.release;

import android.content.Context;

import com.quaretix.filter.config.IFilterId;
import com.quaretix.media.MediaPlayer2;
import com.quaretix.media.model.MediaItem;
import com.quaretix.video.player.GLRenderer;
import com.quaretix.video.player.MultiVideoPlayer;
import com.quaretix.video.player.RenderConfig;
import com.quaretix.video.player.RenderHost;
import com.quaretix.video.player.TrackSource;
import com.quaretix.video.player.VideoPlayer;
import com.quaretix.video.util.Logger;

public class VideoAdjustor {

    /**
     * PLAYING uses the player engine and may add music, while SAVER uses the updater engine, gets
     * no music player and is stepped by updateFrame. INVALID makes startPlayback return -1 while
     * no player exists.
     */
    public enum VideoMode {
        GL_VIDEO_PLAYING,
        GL_VIDEO_SAVER,
        GL_VIDEO_INVALID
    }

    /**
     * Called from inside the player's callbacks; onCompletion and onError are each followed by
     * pause().
     */
    public interface AdjustorListener {

        void onPrepared();

        void onInfo(int what, int extra);

        void onSeekComplete(MediaPlayer2 mp2);

        void onCompletion();

        void onError();
    }

    private MusicSource musicSource = null;
    private Context context = null;
    private RenderHost renderHost = null;
    private GLRenderer renderer = null;
    private MultiVideoPlayer player = null;
    private VideoMode mode = VideoMode.GL_VIDEO_INVALID;
    private VideoPlayer musicPlayer = null;
    private MediaItem currentMusic = null;
    /**
     * Width, height and rotation stay 0 until the size callback or onPrepared fills them; the
     * RenderConfig reads them on every query.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int videoRotation = 0;
    private boolean playing = false;
    private AdjustorListener listener = null;
    private int fitMode = 0;
    /**
     * When true, the 8193 info event moves the music to the new track's offset instead of fixing
     * the renderer size.
     */
    private boolean musicSeekEnabled = false;
    /**
     * Starts at -1 so that the first non-negative position from updateFrame counts as a new frame.
     */
    private long lastFramePosition = -1;

    public VideoAdjustor(Context context, RenderHost renderHost, VideoMode videoMode) {

        this.context = context;
        this.renderHost = renderHost;
        mode = videoMode;
    }

    // Mutes the video track while background music plays.
    private void setDucking(boolean duckEnabled) {

        // Ducking on gives volume 0; ducking off restores 0.5.
        if (player != null)
            player.setVolume((duckEnabled ? 0 : 0.5f));
    }

    private void releaseMusic() {

        // Stopped before it is released, and cleared so that prepareMusic can create a fresh
        // player.
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    private void prepareMusic() {

        // Requires musicSource to be non-null. currentMusic is refreshed even in saver mode, so
        // onMusicChanged compares against the latest item.
        currentMusic = musicSource.getCurrentItem();
        if (mode == VideoMode.GL_VIDEO_PLAYING) {

            // An existing music player is kept as it is. A URI takes precedence over a path, and
            // the start time is cut to an int.
            if (musicPlayer == null && currentMusic != null) {

                musicPlayer = new VideoPlayer();
                if (currentMusic.getUri() != null)
                    musicPlayer.setDataSource(currentMusic.getUri(), (int) currentMusic.getStartTime(), -1);

                else if (currentMusic.getPath() != null)
                    musicPlayer.setDataSource(currentMusic.getPath(), (int) currentMusic.getStartTime(), -1);

                // Only prepared here; playMusic starts it on resume.
                musicPlayer.prepare();

            } else if (currentMusic == null)
                setDucking(false);
        }
    }

    private void pauseMusic() {
        if (musicPlayer != null)
            musicPlayer.pause();
    }

    private void playMusic() {

        if (musicPlayer != null) {
            Logger.debug("VideoAdjustor", "music selected playing music");
            // Ducks before starting, so the video goes silent as the music begins.
            setDucking(true);
            musicPlayer.start();
        }
    }

    public int startPlayback() {

        // Returns -1 when the host or music source is missing, or when mode is INVALID and no
        // player exists. Otherwise it returns 0, and a repeated call reuses the player and only
        // replaces the config and prepares music.
        int result = -1;

        if (renderHost == null || musicSource == null)
            return result;

        renderer = renderHost.getRender();
        // The config reads fields live, so later size, rotation and fit mode changes reach the
        // renderer without resetting it.
        renderer.setConfig(new RenderConfig() {

            @Override
            public float getLevel(int value) {

                // Falls back to level -1, filter IFilterId.original and no mirroring when the
                // music source is null.
                return (musicSource != null ? musicSource.getLevel(value) : -1);
            }

            @Override
            public int getFilterId() {

                return (musicSource != null ? musicSource.getFilterId() : IFilterId.original);
            }

            @Override
            public int getWidth() {

                return videoWidth;
            }

            @Override
            public int getHeight() {

                return videoHeight;
            }

            @Override
            public int getVideoRotation() {

                return videoRotation;
            }

            @Override
            public int getFitMode() {

                return fitMode;
            }

            @Override
            public boolean isMirrored() {

                return (musicSource != null ? musicSource.isMirrored() : false);
            }
        });

        // The player is built once; later calls skip the whole setup.
        if (player == null) {

            if (VideoMode.GL_VIDEO_PLAYING == mode)
                player = new MultiVideoPlayer(MediaPlayer2.EngineType.player);

            else if (VideoMode.GL_VIDEO_SAVER == mode)
                player = new MultiVideoPlayer(MediaPlayer2.EngineType.updater);

            else
                return result;

            // Reads the music source's playlist on every call: an empty count when it is missing,
            // and null for any index outside 0 to size-1.
            player.setPlaylist(new TrackSource() {

                @Override
                public int getTrackCount() {

                    return (musicSource == null || musicSource.getPlaylist() == null ? 0 : musicSource.getPlaylist().size());
                }

                @Override
                public MediaItem getTrack(int index) {

                    if (index >= 0 && musicSource != null && musicSource.getPlaylist() != null &&
                            index < musicSource.getPlaylist().size())
                        return musicSource.getPlaylist().get(index);

                    return null;
                }
            });

            // Needs the renderer fetched above, so this must follow setConfig's renderer lookup.
            player.setSurface(renderer.getSurface());

            player.setSizeCallback(new MediaPlayer2.OnVideoSizeChangedListener() {

                @Override
                public void onVideoSizeChanged(MediaPlayer2 mp, int width, int height, int rotation) {
                    videoWidth = width;
                    videoHeight = height;
                    videoRotation = rotation;
                }
            });

            player.setPlaybackListener(new MediaPlayer2.PlaybackListener() {
            });

            player.setPreparedCallback(new MediaPlayer2.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer2 mp) {

                    if (listener != null)
                        listener.onPrepared();

                    // Fills only dimensions the size callback left at 0; a size already reported,
                    // such as 1920x1080, is kept.
                    if (videoHeight == 0)
                        videoHeight = player.getVideoHeight();

                    if (videoWidth == 0)
                        videoWidth = player.getVideoWidth();
                }
            });

            player.setCompletionCallback(new MediaPlayer2.CompletionListener() {

                @Override
                public void onCompletion(MediaPlayer2 mp) {
                    if (listener != null)
                        listener.onCompletion();

                    // pause also pauses the music and returns the host to on-demand drawing.
                    pause();
                }
            });

            player.setErrorCallback(new MediaPlayer2.ErrorListener() {

                @Override
                public boolean onError(MediaPlayer2 mp, int what, int extra) {

                    if (listener != null)
                        listener.onError();

                    pause();
                    return true;
                }
            });

            player.setInfoCallback(new MediaPlayer2.InfoListener() {

                @Override
                public boolean onInfo(MediaPlayer2 mp, int what, int extra) {

                    // With no listener set, nothing in the switch runs, including the music seek
                    // for 8193.
                    if (listener != null)
                        switch (what) {

                            // forwarded to the listener as 4097
                            case 8193:
                                if (musicSeekEnabled) {
                                    if (musicPlayer != null)
                                        musicPlayer.seekTo(player.getOffsetOf(extra, false));

                                } else if (renderer != null)
                                    renderer.setFixedSize(true);

                                listener.onInfo(4097, extra);
                                break;

                            default:
                                listener.onInfo(what, extra);
                                break;
                        }

                    return true;
                }
            });

            player.setSeekCallback(new MediaPlayer2.OnSeekCompleteListener() {

                @Override
                public void onSeekComplete(MediaPlayer2 mp) {

                    if (listener != null)
                        listener.onSeekComplete(player);
                }
            });

            // Called only after every callback is set, so events raised during preparation find
            // their listeners.
            player.prepare();
        }

        // Runs on every successful call, but prepareMusic keeps any existing music player.
        prepareMusic();
        result = 0;
        return result;
    }

    /**
     * Does not move the video; it fixes the renderer size and moves the music to the track's
     * timeline offset. With no player the music goes to 0.
     */
    public void selectTrack(int track) {

        int timeOffset = 0;

        if (renderer != null)
            renderer.setFixedSize(true);

        if (player != null)
            timeOffset = player.getOffsetOf(track, false);

        if (musicPlayer != null)
            musicPlayer.seekTo(timeOffset);
    }

    /**
     * The render host is asked for a frame and then cleared, so later resume or pause
     * calls skip it.
     */
    public void updateFrame(long timeMs) {

        // Only saver mode steps the player; in playing mode timeMs is ignored.
        if (player != null && mode == VideoMode.GL_VIDEO_SAVER) {
            long position = player.updateFrame(timeMs);
            // A new position means a new frame went into the renderer's surface; the next draw
            // waits for it.
            if (position >= 0 && position != lastFramePosition && renderer != null)
                renderer.setFramePending();
            // Stored even when negative, so the sequence 33, -1, 33 sets pending twice.
            lastFramePosition = position;
        }

        if (renderHost != null) {
            renderHost.requestFrame();
            renderHost = null;
        }
    }

    /**
     * Sets the music source, which startPlayback requires.
     */
    public void setMusicSource(MusicSource musicSource) {

        this.musicSource = musicSource;
    }

    public void setListener(AdjustorListener listener) {

        this.listener = listener;
    }

    public void setDataSource(String path) {

        // Has no effect before startPlayback has built the player.
        if (player != null)
            player.refreshEntry(path);
    }

    public void resume() {

        // playing becomes true only when a player exists, but the music and the host start
        // regardless.
        if (player != null) {
            player.start();
            playing = true;
        }

        playMusic();

        if (renderHost != null)
            renderHost.start();
    }

    public void seekTo(int msec) {

        Logger.debug("VideoAdjustor", "seek to " + msec);

        if (renderer != null)
            renderer.setFixedSize(true);

        // Video and music both get the same msec, while selectTrack and seekToClip move the music
        // to an offset from the player.
        if (player != null)
            player.seekTo(msec);

        if (musicPlayer != null)
            musicPlayer.seekTo(msec);
    }

    /**
     * Shows the start of clip index: the player opens that clip and the music moves to the clip's
     * timeline offset.
     */
    public void seekToClip(int index) {

        if (renderer != null)
            renderer.setFixedSize(true);

        int timeOffset = 0;
        // With no player the offset stays 0, so the music goes back to its start.
        if (player != null)
            timeOffset = player.seekToEntry(index);

        if (musicPlayer != null)
            musicPlayer.seekTo(timeOffset);
    }

    /**
     * The index of the track at the timeline position (the player's indexAtPosition).
     */
    public int indexAtPosition(int position) {

        // Returns 0 when no player exists, so callers cannot tell this apart from the first track.
        return (player != null ? player.indexAtPosition(position) : 0);
    }

    public void pause() {

        if (player != null) {
            player.pause();
            playing = false;
        }

        pauseMusic();

        if (renderHost != null)
            renderHost.stop();
    }

    /**
     * Also releases the render host, which releases its renderer in both host classes.
     */
    public void release() {

        // Frees the player, then the music, then the host. With renderHost cleared, a later
        // startPlayback returns -1.
        if (player != null) {
            player.release();
            player = null;
        }

        releaseMusic();

        if (renderHost != null) {
            renderHost.release();
            renderHost = null;
        }

        playing = false;
        renderer = null;
    }

    public void setFitMode(int fitMode) {
        this.fitMode = fitMode;
    }

    public int getCurrentIndex() {
        return (player != null ? player.getCurrentIndex() : 0);
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getFitMode() {
        return fitMode;
    }

    public long getTotalDuration() {

        return (player != null ? player.getTotalDuration() : 0);
    }

    /**
     * Rebuilds the music unless the old and new items share the same non-null path. An item with
     * the same path and another start time is kept as it is.
     */
    public void onMusicChanged() {

        Logger.debug("VideoAdjustor", "music selected");

        MediaItem oldMusic = currentMusic;

        if (musicSource != null)
            currentMusic = musicSource.getCurrentItem();

        if (oldMusic == null || currentMusic == null || oldMusic.getPath() == null || currentMusic.getPath() == null ||
                oldMusic.getPath().compareTo(currentMusic.getPath()) != 0) {

            Logger.debug("VideoAdjustor", "updateMusicInfo releaseMusic");
            releaseMusic();

            Logger.debug("VideoAdjustor", "updateMusicInfo prepareMusic");
            // When the new item is null, prepareMusic makes no player and restores the video
            // volume to 0.5.
            prepareMusic();

            Logger.debug("VideoAdjustor", "updateMusicInfo isPlaying");
            // Music restarts only if the video was playing; otherwise resume starts it later.
            if (isPlaying()) {
                Logger.debug("VideoAdjustor", "updateMusicInfo playMusic");
                playMusic();
            }
        }
    }
}
