/*
 * Robolectric tests that drive the video editor activity end to end, with ShadowMediaPlayer
 * playing the device and the GL renderer callbacks called by hand. setUp registers a 3 s clip and
 * a 4 s clip with the shadow, records every MediaPlayer it creates and routes the Rx computation
 * scheduler to a TestScheduler. open() fills the shared MediaQueue singleton, builds the activity
 * and brings up its GL surface. run() then moves that scheduler and the main looper forward
 * together. The tests cover player states, strip scroll, the fragment panels, toasts, dialogs and
 * the queue's contents, mostly through the editor's short resource ids.
 */
package com.quaretix.video.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.quaretix.media.MediaPlayer2;
import com.quaretix.media.model.MediaItem;
import com.quaretix.video.R;
import com.quaretix.video.app.frame.ItemProperty;
import com.quaretix.video.app.glide.MediaQueue;
import com.quaretix.video.app.ui.edit.EditMainActivity;
import com.quaretix.video.app.ui.edit.SplitStackFragment;
import com.quaretix.video.app.ui.edit.MediaMenuFragment;
import com.quaretix.video.app.ui.edit.ToolsFragment;
import com.quaretix.video.app.ui.edit.frame.VideoFrameAdapter;
import com.quaretix.video.app.ui.home.SelectorActivity;
import com.quaretix.video.player.GLRenderer;
import com.quaretix.video.player.MultiVideoPlayer;
import com.quaretix.video.player.TrackSource;
import com.quaretix.video.player.VideoPlayer;
import com.quaretix.video.release.GLMediaView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The editor's playback, strip and exit, with the device played by ShadowMediaPlayer and the GL callbacks. */
@RunWith(RobolectricTestRunner.class)
public class EditorPlaybackTest {
    /**
     * Each path is both the shadow's data-source key and the clip path, so the editor's players
     * find media info registered for them.
     */
    private static final String A = "/sdcard/DCIM/a.mp4";
    private static final String B = "/sdcard/DCIM/b.mp4";

    /**
     * Nothing ticks on this clock except through run(), which advances it in step with the main
     * looper.
     */
    private final TestScheduler clock = new TestScheduler();
    /**
     * Filled in creation order by the create listener; index 0 is the first clip's player and
     * last() is the newest.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<EditMainActivity> controller;
    private EditMainActivity activity;
    private MediaItem clipA;
    private MediaItem clipB;

    @Before
    public void setUp() {
        TestStatics.reset();
        // The PlaybackTimer ticks on the computation scheduler; it follows the looper clock here.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // ShadowMediaPlayer.MediaInfo takes a duration and a preparation delay in ms: A lasts 3000
        // ms and B 4000 ms, so the editor's timeline is 7000 ms, which the strip arithmetic below
        // relies on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(3000, 10));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(4000, 10));
        clipA = new MediaItem(1, A, 3000, 0, 0, 640, 360);
        clipB = new MediaItem(2, B, 4000, 0, 0, 640, 360);
        // The queue is a singleton shared across tests, so it is emptied here and again in
        // tearDown so no clip leaks into the next open().
        MediaQueue.instance.replaceAll(null);
    }

    @After
    public void tearDown() {
        // controller stays null in tests that never call open(), and one test destroys the
        // activity itself, so both cases are skipped.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        MediaQueue.instance.replaceAll(null);
        // Restores the default computation scheduler for any test class that runs next.
        RxJavaPlugins.reset();
    }

    /** Opens the editor as SelectorActivity leaves it, then plays the GL thread's part. */
    private void open(MediaItem... clips) {
        // The queue must hold the clips before setup() so the activity finds them as it is
        // created.
        for (MediaItem clip : clips) MediaQueue.instance.add(clip);
        controller = Robolectric.buildActivity(EditMainActivity.class).setup();
        activity = controller.get();
        // No GL thread runs under Robolectric, so the renderer's surface callbacks are called
        // directly, with null GL objects and a 320 by 320 surface.
        GLRenderer renderer = ((GLMediaView) activity.findViewById(R.id.eg)).getRender();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 320);
        // 20 ms covers the shadow's 10 ms preparation delay, so the first clip's player can be
        // started when open() returns.
        run(20);
    }

    /** Moves the looper and the timer clock together. */
    private void run(long ms) {
        // Time moves in chunks of at most 50 ms, so timer ticks and looper tasks interleave;
        // run(120) steps 50, 50 and then 20.
        for (long t = 0; t < ms; t += 50) {
            long step = Math.min(50, ms - t);
            clock.advanceTimeBy(step, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS);
        }
    }

    private MediaPlayer last() {
        // Throws when no player has been created yet.
        return players.get(players.size() - 1);
    }

    private static void assertPlaying(MediaPlayer player, String path) {
        // A player counts as playing a path only when its data source is that path and its shadow
        // state is STARTED.
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        assertEquals(State.STARTED, shadowOf(player).getState());
    }

    /** The device reports the first rendered frame, which starts the progress timer. */
    private void rendered() {
        // Fired on the newest player, which is the one the editor is showing.
        shadowOf(last()).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        run(10);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run(10);
    }

    private RecyclerView strip() {
        return (RecyclerView) activity.findViewById(R.id.f5);
    }

    /** The leading spacer stays on screen in these tests, so its left edge tells how far the strip moved. */
    private int scrolled() {
        // A spacer whose left edge sits at -42 means the strip has scrolled 42 px.
        return -strip().getChildAt(0).getLeft();
    }

    /** Four frame cells and one gap between the two clips. */
    private float stripWidth() {
        // Together these make the width that maps to the whole 7000 ms timeline in the scroll
        // checks.
        return 4 * activity.getResources().getDimension(R.dimen.e3) + activity.getResources().getDimension(R.dimen.e1);
    }

    private void touch(RecyclerView rv, int action, float x, long down, long at) {
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; y is the
        // strip's vertical middle.
        MotionEvent e = MotionEvent.obtain(down, at, action, x, rv.getHeight() / 2f, 0);
        rv.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Taps the first frame cell on screen that shows the clip. */
    private void tapCell(MediaItem clip) {
        RecyclerView rv = strip();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View cell = rv.getChildAt(i);
            // Spacers and gaps carry no FrameViewModel tag and are skipped; the clip is matched by
            // reference.
            if (cell.getTag() instanceof VideoFrameAdapter.FrameViewModel
                    && ((VideoFrameAdapter.FrameViewModel) cell.getTag()).getElement() == clip) {
                float x = cell.getLeft() + cell.getWidth() / 2f;
                long now = SystemClock.uptimeMillis();
                // Down and up 50 ms apart at the same x make a tap rather than a drag.
                touch(rv, MotionEvent.ACTION_DOWN, x, now, now);
                touch(rv, MotionEvent.ACTION_UP, x, now, now + 50);
                run(10);
                return;
            }
        }
        // Reached when every cell of the clip is scrolled off screen or not bound.
        throw new AssertionError("no frame cell on screen");
    }

    private Fragment panelSlot(String tag) {
        // Throws a NullPointerException if the split panel is not attached; its child fragment
        // manager holds either the tools or the media menu.
        SplitStackFragment panel = (SplitStackFragment) activity.getSupportFragmentManager().findFragmentByTag(SplitStackFragment.Companion.getTag());
        return panel.getChildFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void playsBothClipsInTurnPausesResumesAndReplaysFromTheStart() {
        open(clipA, clipB);
        View start = activity.findViewById(R.id.eh);
        assertPlaying(players.get(0), A);
        assertEquals(View.GONE, start.getVisibility());
        assertTrue("loading dialog", ShadowDialog.getLatestDialog().isShowing());
        rendered();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        run(1000);
        // 1 s of the 7 s timeline moves the strip a seventh of its frame width
        int expected = Math.round(stripWidth() / 7);
        assertTrue("scrolled " + scrolled() + " of " + expected, Math.abs(scrolled() - expected) <= 3);

        // About 3120 ms have now passed since A started, past its 3000 ms end, so A's player is
        // released (END) and a second player starts B.
        run(2100);
        assertEquals(2, players.size());
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertPlaying(players.get(1), B);

        click(R.id.ef);
        assertEquals(State.PAUSED, shadowOf(players.get(1)).getState());
        assertEquals(View.VISIBLE, start.getVisibility());
        // Position is read right after pausing, then checked unchanged after 500 ms to show it
        // stays frozen.
        int pausedAt = players.get(1).getCurrentPosition();
        run(500);
        assertEquals(pausedAt, players.get(1).getCurrentPosition());
        click(R.id.eh);
        assertPlaying(players.get(1), B);
        assertTrue("resumes where it paused", players.get(1).getCurrentPosition() >= pausedAt);

        // 4100 ms outlasts what is left of B's 4000 ms, so the timeline completes.
        run(4100);
        assertEquals("completion shows play again", View.VISIBLE, start.getVisibility());
        assertFalse(shadowOf(players.get(1)).getState() == State.STARTED);

        // Replaying after completion starts from the first clip, on a new player positioned near
        // 0.
        click(R.id.eh);
        run(20);
        assertEquals(View.GONE, start.getVisibility());
        assertPlaying(last(), A);
        assertTrue(last().getCurrentPosition() < 100);
    }

    @Test
    public void stripScrollSeeksTheTimeline() {
        open(clipA, clipB);
        rendered();
        RecyclerView rv = strip();
        long now = SystemClock.uptimeMillis();
        // The finger moves from x 250 to 130, 120 px over 2 s; the drag is slow, and part of it
        // may go to touch slop, so only more than 80 px of scroll is required.
        touch(rv, MotionEvent.ACTION_DOWN, 250, now, now);
        touch(rv, MotionEvent.ACTION_MOVE, 200, now, now + 500);
        touch(rv, MotionEvent.ACTION_MOVE, 130, now, now + 1000);
        touch(rv, MotionEvent.ACTION_UP, 130, now, now + 2000);
        assertTrue(scrolled() > 80);
        // Were the strip 200 px wide and scrolled 100 px, the target would be 3500 ms, which is
        // 500 ms into B.
        int target = Math.round(scrolled() * 7000f / stripWidth());
        run(30);
        assertPlaying(last(), B);
        int local = last().getCurrentPosition();
        // In that example B's local position must lie between 499 and 540 ms: 1 ms covers rounding
        // and 40 ms covers playback during run(30).
        assertTrue("seek to " + target + " gave " + local, local >= target - 3000 - 1 && local <= target - 3000 + 40);
    }

    @Test
    public void tappedCellSelectsItsClipAndDeleteRemovesIt() {
        open(clipA, clipB);
        rendered();
        tapCell(clipA);
        // Selecting a clip pauses playback and swaps the tools for the media menu.
        assertEquals(State.PAUSED, shadowOf(last()).getState());
        assertNotNull(panelSlot(MediaMenuFragment.Companion.getTag()));

        // another tap clears the selection, plays on and gives the tools back
        run(400); // past the double-tap window: a new single tap
        tapCell(clipA);
        assertNotNull(panelSlot(ToolsFragment.Companion.getTag()));
        assertPlaying(last(), A);

        run(400);
        tapCell(clipA);
        assertNotNull(panelSlot(MediaMenuFragment.Companion.getTag()));
        // back clears the selection, plays on and gives the tools back
        activity.onBackPressed();
        run(20);
        assertNotNull(panelSlot(ToolsFragment.Companion.getTag()));
        assertPlaying(last(), A);
        assertFalse(activity.isFinishing());

        run(400);
        tapCell(clipB);
        assertNotNull(panelSlot(MediaMenuFragment.Companion.getTag()));
        // The media menu's delete removes the selected clip B from the queue.
        click(R.id.f9);
        run(30);
        assertEquals(1, MediaQueue.instance.snapshot().size());
        assertEquals(clipA, MediaQueue.instance.getItemAt(0));
        assertNotNull(panelSlot(ToolsFragment.Companion.getTag()));
        // the timeline restarts on what is left, and the strip holds only its cells
        assertPlaying(last(), A);
        assertTrue(last().getCurrentPosition() < 100);
        int cells = 0;
        RecyclerView.Adapter<?> adapter = strip().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Only views of the frame-cell layout are counted; spacers and gaps use other view
            // types, and A alone gives two cells.
            if (adapter.getItemViewType(i) == R.layout.be) cells++;
        }
        assertEquals(2, cells);
    }

    @Test
    public void emptyQueueShowsTheNoVideoViewWhichImports() {
        // With an empty queue the editor creates no player and shows a toast instead.
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dd).getVisibility());
        // The pause control is hidden, not removed from layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ef).getVisibility());
        assertEquals(activity.getString(R.string.bz), ShadowToast.getTextOfLatestToast());
        assertTrue(players.isEmpty());
        click(R.id.dd);
        assertPicker();
    }

    private void assertPicker() {
        // getNextStartedActivity consumes the recorded intent, so a second call in one test would
        // see nothing.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Presses a button of the confirm dialog on screen. */
    private void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checked before the cast so a missing or wrong dialog fails the assertion instead of
        // throwing a ClassCastException.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(button).performClick();
        run(10);
    }

    @Test
    public void newProjectAsksThenClearsTheQueueAndOpensThePicker() {
        open(clipA, clipB);
        click(R.id.gt);
        // Cancelling the new-project confirm leaves both clips queued and the editor open.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, MediaQueue.instance.snapshot().size());
        assertFalse(activity.isFinishing());
        click(R.id.gt);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(MediaQueue.instance.isEmpty());
        assertPicker();
    }

    @Test
    public void backTwiceLeavesAndClearsTheQueue() {
        open(clipA, clipB);
        // The first back only shows a toast; the second, with no time run in between, finishes the
        // editor and empties the queue.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.bu), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(MediaQueue.instance.isEmpty());
    }

    @Test
    public void backClosesAnOpenToolFirstAndAsksBeforeDroppingAppliedEdits() {
        open(clipA, clipB);
        click(R.id.p); // the fit tool
        // An option chosen but not confirmed with done is not an applied edit, so back only closes
        // the tool and no confirm dialog appears.
        click(R.id.f0); // "full"
        activity.onBackPressed();
        run(10);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SplitStackFragment.Companion.getTag()));
        assertFalse(activity.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        click(R.id.p);
        click(R.id.f0);
        // Once done applies the edit, back asks before leaving, and confirming finishes the editor
        // and empties the queue.
        click(R.id.ek); // done
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(MediaQueue.instance.isEmpty());
    }

    /** A clip player on its own: an asset's part of its file, a failed source, ends without a frame, stop then start. */
    @Test
    public void clipPlayerReadsItsAssetPartReportsFailuresEndsItsWindowAndStartsAfterStop() throws IOException {
        // The descriptor covers 500 bytes from offset 100 of a temp file; the shadow knows media
        // info only for that same offset and length, so the player must hand over its part of the
        // file.
        AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(File.createTempFile("clip", ".mp4"),
                ParcelFileDescriptor.MODE_READ_ONLY), 100, 500);
        DataSource part = DataSource.toDataSource(asset.getFileDescriptor(), 100, 500);
        ShadowMediaPlayer.addMediaInfo(part, new ShadowMediaPlayer.MediaInfo(3000, 10));
        VideoPlayer packed = new VideoPlayer();
        packed.setDataSource(asset, 0, -1);
        packed.prepare();
        assertEquals(part, shadowOf(last()).getDataSource());

        String gone = "/sdcard/DCIM/gone.mp4";
        // The shadow throws this IOException whenever that path is set as a data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("missing"));
        int[] errors = new int[1];
        VideoPlayer missing = new VideoPlayer();
        // Counts each reported error; the pre-increment makes the callback return true.
        missing.setErrorCallback((mp, what, extra) -> ++errors[0] > 0);
        missing.setDataSource(gone, 0, -1);
        missing.prepare();
        // The second prepare tests that a failed source can be retried and is reported again.
        missing.prepare();
        assertEquals("each failed prepare is reported and may be retried", 2, errors[0]);

        boolean[] ended = new boolean[2];
        VideoPlayer audio = new VideoPlayer();
        audio.setCompletionCallback(mp -> ended[0] = true);
        // The window ends at 1000 ms, well before A's 3000 ms end, so completion here comes from
        // the window, not the file.
        audio.setDataSource(A, 0, 1000);
        audio.prepare();
        audio.start();
        VideoPlayer video = new VideoPlayer();
        video.setSurface(new Surface(new SurfaceTexture(0)));
        video.setCompletionCallback(mp -> ended[1] = true);
        video.setDataSource(B, 0, 1000);
        video.prepare();
        video.start();
        // 1200 ms passes the 1000 ms window plus the 10 ms preparation, yet only the player
        // without a surface has completed.
        run(1200);
        assertTrue("without a surface the end time ends it", ended[0]);
        assertFalse("no frame shown yet", ended[1]);
        // last() is the video player's MediaPlayer, created after the audio one.
        shadowOf(last()).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        run(100);
        assertTrue("a late first frame still ends the window", ended[1]);

        // With EMULATE, an illegal call moves the shadow to an error state instead of throwing, so
        // reaching STARTED shows that start() after stop() goes back through preparation, as
        // MediaPlayer requires.
        shadowOf(last()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        video.stop();
        video.start();
        run(20);
        assertEquals(State.STARTED, shadowOf(last()).getState());
    }

    @Test
    public void seekPastTheTimelineIsIgnoredAndLeavingReleasesTheMusic() {
        List<MediaItem> clips = new ArrayList<>();
        clips.add(clipA);
        clips.add(clipB);
        MultiVideoPlayer timeline = new MultiVideoPlayer(MediaPlayer2.EngineType.player);
        timeline.setPlaylist(new TrackSource() {
            @Override public int getTrackCount() { return clips.size(); }
            @Override public MediaItem getTrack(int index) { return clips.get(index); }
        });
        timeline.setSurface(new Surface(new SurfaceTexture(0)));
        timeline.prepare();
        // 9000 ms lies past the 7000 ms total of both clips, so the seek is dropped and the first
        // clip stays current.
        timeline.seekTo(9000);
        assertEquals(0, timeline.getCurrentIndex());

        String song = "/sdcard/Music/song.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(9000, 10));
        open(clipA);
        // Selecting an audio item through the event bus makes the editor open a music player;
        // run(50) covers its preparation delay.
        EventBus.getDefault().post(new ItemProperty(ItemProperty.SELECT, new MediaItem(3, song, 9000, 0, 0, 0, 0)));
        run(50);
        MediaPlayer music = last();
        assertEquals(DataSource.toDataSource(song), shadowOf(music).getDataSource());
        // Destroying the activity releases the music player to END; tearDown then skips the
        // destroy because the activity is already destroyed.
        controller.pause().stop().destroy();
        assertEquals(State.END, shadowOf(music).getState());
    }
}
