/*
 * Drives EditMainActivity under Robolectric the way a user does: tools open from the bar R.id.em,
 * are changed through their views, and are then committed with R.id.ek or dropped with R.id.ei.
 * Each test checks three places: the renderer's private config for the live preview, the
 * PlaybackConfig that the Save action puts into its intent, and the mark on the tool's button.
 * MediaPlayer instances are recorded as they are made, so the test can find the live player for a
 * clip or a music file. The main looper is advanced by 50 ms after each action, which covers the
 * 10 ms preparation delay given to every media source.
 */
package com.quaretix.video.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.quaretix.filter.config.IFilterId;
import com.quaretix.media.model.MediaItem;
import com.quaretix.video.R;
import com.quaretix.video.app.config.AdConfig;
import com.quaretix.video.app.frame.PlaybackConfig;
import com.quaretix.video.app.glide.MediaQueue;
import com.quaretix.video.app.ui.edit.EditMainActivity;
import com.quaretix.video.app.ui.home.SelectorActivity;
import com.quaretix.video.app.ui.save.SaveActivity;
import com.quaretix.video.app.widget.RangeView;
import com.quaretix.video.app.widget.rangebar.RangeBar;
import com.quaretix.video.player.RenderConfig;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 6, UI side: the edit tools, opened from the tools bar as a user does. */
@RunWith(RobolectricTestRunner.class)
public class EditToolsTest {
    private ActivityController<EditMainActivity> controller;
    private EditMainActivity editor;
    /**
     * Field initialisers build fresh clips for each test, which matters because the trim test
     * changes clipA's start and end.
     */
    private final MediaItem clipA = new MediaItem(1, "/sdcard/a.mp4", 5000, 0, 0, 640, 360);
    private final MediaItem clipB = new MediaItem(2, "/sdcard/b.mp4", 5000, 0, 0, 640, 360);
    /**
     * Holds every player ever created, released ones too; live filters them.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        TestStatics.reset();
        // The trampoline scheduler runs work sent to the io scheduler at once on the calling
        // thread, so assertions can follow without waiting.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // ShadowMediaPlayer needs media info for a source before a player can use it: here each
        // source lasts 5000 ms and takes 10 ms to prepare.
        for (String path : Arrays.asList(clipA.getPath(), clipB.getPath(), music("breeze.m4a"), music("cute.m4a"))) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 10));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Filled before the activity is built so the editor sees both clips;
        // toolsStayClosedWithoutClips empties it first instead.
        MediaQueue.instance.replaceAll(Arrays.asList(clipA, clipB));
        controller = Robolectric.buildActivity(EditMainActivity.class).setup();
        editor = controller.get();
        // The GL thread would create the surface; its callback starts playback.
        editor.mGlMediaView.getRender().onSurfaceCreated(null, null);
        // Lets the posted start of playback and the player preparation run.
        idle();
    }

    @After
    public void tearDown() {
        // Reset so other test classes inherit neither the scheduler nor this queue.
        RxJavaPlugins.reset();
        MediaQueue.instance.replaceAll(null);
    }

    private static String music(String name) {
        return AdConfig.getMusicDir() + File.separator + name;
    }

    private static void idle() {
        // Moves the main looper's clock 50 ms ahead and runs everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void click(int id) {
        View view = editor.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        idle();
    }

    private static View child(View list, int index) {
        // null for a position the layout manager has not laid out.
        return ((RecyclerView) list).getLayoutManager().findViewByPosition(index);
    }

    /** The tool button in the tools bar. */
    private View tool(int id) {
        RecyclerView bar = (RecyclerView) editor.findViewById(R.id.em);
        assertNotNull("tools bar not shown", bar);
        // Only attached children are searched, matched by view id.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i).getId() == id) return bar.getChildAt(i);
        }
        throw new AssertionError("no tool " + id);
    }

    private void open(int id) {
        tool(id).performClick();
        idle();
    }

    private boolean marked(int id) {
        return tool(id).findViewById(R.id.fk).getVisibility() == View.VISIBLE;
    }

    /** What a save is handed: the Save action passes the editor's PlaybackConfig on. */
    private PlaybackConfig saved() {
        // Each call clicks R.id.gv and consumes the started intent, so it can be called many times
        // in one test.
        click(R.id.gv);
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getParcelableExtra(SaveActivity.getEffectKey());
    }

    /** The renderer's config as the GL thread polls it (GLRenderer has no getter). */
    private RenderConfig render() throws Exception {
        // Reads the private field named config by reflection; renaming that field breaks every
        // render() check.
        Field field = editor.mGlMediaView.getRender().getClass().getDeclaredField("config");
        field.setAccessible(true);
        return (RenderConfig) field.get(editor.mGlMediaView.getRender());
    }

    /** The last live MediaPlayer on this path. */
    private MediaPlayer live(String path) {
        MediaPlayer found = null;
        // Players are in creation order, so the last matching one wins; players in END state are
        // skipped, and null means none is live.
        for (MediaPlayer p : players) {
            if (DataSource.toDataSource(path).equals(shadowOf(p).getDataSource())
                    && shadowOf(p).getState() != ShadowMediaPlayer.State.END) found = p;
        }
        return found;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event is recycled after dispatch, and every touch is followed by an idle.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    @Test
    public void fitPreviewsAppliesAndCancels() throws Exception {
        assertFalse(marked(R.id.p));
        open(R.id.p);
        click(R.id.f0);
        // Fit mode 1 is previewed after R.id.f0 and kept after R.id.ek; the second round previews
        // 2 and, after R.id.ei, renderer and save are back at 1.
        assertEquals(1, render().getFitMode());
        click(R.id.ek);
        assertEquals(1, saved().getFitMode());
        assertTrue(marked(R.id.p));

        open(R.id.p);
        assertTrue(((Checkable) editor.findViewById(R.id.f1)).isChecked());
        click(R.id.f2);
        assertEquals(2, render().getFitMode());
        click(R.id.ei);
        assertEquals(1, render().getFitMode());
        assertEquals(1, saved().getFitMode());
    }

    @Test
    public void toolsStayClosedWithoutClips() {
        controller.pause().stop().destroy();
        MediaQueue.instance.replaceAll(null);
        // A new editor over an empty queue: the tool buttons show at alpha 0.5 and opening one
        // only adds one toast, R.string.bz, leaving the bar open.
        editor = Robolectric.buildActivity(EditMainActivity.class).setup().get();
        idle();
        int toasts = ShadowToast.shownToastCount();
        assertEquals(0.5f, tool(R.id.p).findViewById(R.id.fj).getAlpha(), 0f);
        open(R.id.p);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(editor.getString(R.string.bz), ShadowToast.getTextOfLatestToast());
        assertNotNull(editor.findViewById(R.id.em));
    }

    private void slide(int index) {
        ((RangeBar) editor.findViewById(R.id.ew)).setPinIndices(0, index);
        idle();
    }

    @Test
    public void blurSliderSetsLevelNoneAndCancelRestore() throws Exception {
        open(R.id.n);
        // The level tracks the right pin at one fifth: index 50 gives 10 and index 100 gives 20.
        slide(50);
        // Blur on with level 10; an original fit is previewed as fit mode 2.
        assertTrue(render().isMirrored());
        assertEquals(10f, render().getLevel(1), 0f);
        assertEquals(2, render().getFitMode());
        click(R.id.ev);
        // After R.id.ev the save has mirroring off and a blur level of 5, and the renderer's fit
        // matches the save.
        PlaybackConfig config = saved();
        assertFalse(config.isMirrored());
        assertEquals(5f, config.getBlurLevel(), 0f);
        assertFalse(render().isMirrored());
        assertEquals(config.getFitMode(), render().getFitMode());
        assertFalse(marked(R.id.n));

        open(R.id.n);
        slide(50);
        click(R.id.ek);
        config = saved();
        assertTrue(config.isMirrored());
        assertEquals(10f, config.getBlurLevel(), 0f);
        assertEquals(2, config.getFitMode());
        assertTrue(marked(R.id.n));
        // Applying blur turns the fit mode to 2, so the R.id.p tool is marked too.
        assertTrue(marked(R.id.p));

        // The slider reopens at the applied level; cancel drops a new one.
        open(R.id.n);
        // Reopening puts the pin back at 50, the applied level of 10.
        assertEquals(50, ((RangeBar) editor.findViewById(R.id.ew)).getRightIndex());
        slide(100);
        assertEquals(20f, render().getLevel(1), 0f);
        click(R.id.ei);
        assertEquals(10f, render().getLevel(1), 0f);
        assertEquals(10f, saved().getBlurLevel(), 0f);
    }

    @Test
    public void originalFitTurnsBlurOff() throws Exception {
        open(R.id.n);
        slide(50);
        click(R.id.ek);
        open(R.id.p);
        // R.id.ey sets fit mode 0 and also turns mirroring off, clearing both marks.
        click(R.id.ey);
        assertFalse(render().isMirrored());
        assertEquals(0, render().getFitMode());
        click(R.id.ek);
        PlaybackConfig config = saved();
        assertFalse(config.isMirrored());
        assertEquals(0, config.getFitMode());
        assertFalse(marked(R.id.n));
        assertFalse(marked(R.id.p));
        // Cancelling the blur tool now keeps blur off.
        open(R.id.n);
        // Cancel restores the state at opening, which now has mirroring off.
        click(R.id.ei);
        assertFalse(render().isMirrored());
        assertFalse(saved().isMirrored());
    }

    private View filterCell(int id) {
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.ex);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Cells carry their filter id as an Integer tag; only attached cells are searched.
            if (Integer.valueOf(id).equals(list.getChildAt(i).getTag())) return list.getChildAt(i);
        }
        throw new AssertionError("no filter cell " + id);
    }

    @Test
    public void filterPreviewsAppliesAndCancels() throws Exception {
        // The list holds 20 filters, with IFilterId.original checked until another is applied.
        assertEquals(20, ((RecyclerView) openFilter()).getAdapter().getItemCount());
        assertTrue(((Checkable) filterCell(IFilterId.original).findViewById(R.id.ff)).isChecked());
        filterCell(IFilterId.in2).performClick();
        idle();
        assertEquals(IFilterId.in2, render().getFilterId());
        click(R.id.ek);
        assertEquals(IFilterId.in2, saved().getFilterId());
        assertTrue(marked(R.id.o));

        openFilter();
        assertTrue(((Checkable) filterCell(IFilterId.in2).findViewById(R.id.ff)).isChecked());
        filterCell(IFilterId.in3).performClick();
        idle();
        assertEquals(IFilterId.in3, render().getFilterId());
        click(R.id.ei);
        assertEquals(IFilterId.in2, render().getFilterId());
        assertEquals(IFilterId.in2, saved().getFilterId());
    }

    private View openFilter() {
        open(R.id.o);
        return editor.findViewById(R.id.ex);
    }

    @Test
    public void musicCopiesAssetAndPlaysWithVideoMuted() throws Exception {
        open(R.id.q);
        View list = editor.findViewById(R.id.ex);
        // Six cells: cell 1 plays breeze.m4a, cell 2 plays cute.m4a, and cell 0 removes the music.
        assertEquals(6, ((RecyclerView) list).getAdapter().getItemCount());
        child(list, 1).performClick();
        idle();
        File copy = new File(music("breeze.m4a"));
        assertTrue(copy.isFile());
        try (InputStream asset = editor.getAssets().open("music/breeze.m4a")) {
            // Picking a track copies its asset byte for byte into the music folder before it
            // plays.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        assertTrue(live(copy.getPath()).isPlaying());
        // The clip's player is muted to 0 while music plays; after the music is removed it is back
        // at 0.5.
        assertEquals(0f, shadowOf(live(clipA.getPath())).getLeftVolume(), 0f);
        click(R.id.ek);
        assertEquals(copy.getPath(), saved().getItem().getPath());
        assertTrue(marked(R.id.q));

        // Another track, cancelled: the applied one comes back.
        open(R.id.q);
        list = editor.findViewById(R.id.ex);
        assertTrue(((Checkable) child(list, 1).findViewById(R.id.ff)).isChecked());
        child(list, 2).performClick();
        idle();
        assertTrue(live(music("cute.m4a")).isPlaying());
        click(R.id.ei);
        // The cancelled track's player is ended, and the applied track plays again.
        assertNull(live(music("cute.m4a")));
        assertTrue(live(copy.getPath()).isPlaying());
        assertEquals(copy.getPath(), saved().getItem().getPath());

        // The leading cell removes the music and closes the tool.
        open(R.id.q);
        child(editor.findViewById(R.id.ex), 0).performClick();
        idle();
        assertNull(live(copy.getPath()));
        assertEquals(0.5f, shadowOf(live(clipA.getPath())).getLeftVolume(), 0f);
        assertNull(saved().getItem());
        assertFalse(marked(R.id.q));
        // A later cancelled pick leaves it removed.
        open(R.id.q);
        child(editor.findViewById(R.id.ex), 2).performClick();
        idle();
        click(R.id.ei);
        assertNull(live(copy.getPath()));
        assertNull(saved().getItem());
    }

    /** Middle of a RangeView pin's handle: the start handle sits left of its pin, the end one right. */
    private static float handle(RangeView view, int index, boolean end) {
        // Handles are 16 dp wide; at density 1 with no padding and width 352, left is 16, track is
        // 320, index 3 of 5 sits at 208, and the end handle's middle is 216, the start handle's
        // 200.
        float width = 16 * view.getResources().getDisplayMetrics().density;
        float left = view.getPaddingLeft() + width;
        float track = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight() - 2 * width;
        float pin = left + track * index / view.getMaxIndex();
        return end ? pin + width / 2 : pin - width / 2;
    }

    private static void drag(RangeView view, int from, int to, boolean end) {
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, handle(view, from, end), y);
        // One MOVE per index step, so the view passes every pin between from and to before UP.
        for (int i = from; i != to; ) {
            i += Integer.signum(to - from);
            touch(view, MotionEvent.ACTION_MOVE, handle(view, i, end), y);
        }
        touch(view, MotionEvent.ACTION_UP, handle(view, to, end), y);
    }

    @Test
    public void trimPinsPreviewAndApplyOrCancel() throws Exception {
        open(R.id.t);
        RangeView range = (RangeView) editor.findViewById(R.id.fa);
        // Five indexes over a 5000 ms clip make 1000 ms each: moving the end from 5 to 3 sets the
        // end to 3000 and the player's position to 3000.
        assertEquals(5, range.getMaxIndex());
        assertEquals(5, range.getEndIndex());
        drag(range, 5, 3, true);
        assertEquals(3000, clipA.getEnd());
        assertEquals(3000, live(clipA.getPath()).getCurrentPosition());
        click(R.id.ek);
        assertTrue(saved().isTrimmed());
        assertTrue(marked(R.id.t));

        open(R.id.t);
        range = (RangeView) editor.findViewById(R.id.fa);
        assertEquals(3, range.getEndIndex());
        // Each pin move shows the new bound.
        drag(range, 0, 1, false);
        // Each pin move puts the player at the new bound: start 1 gives 1000, start 2 gives 2000,
        // end 4 gives 4000. Cancel then returns to start 0 and end 3000.
        assertEquals(1000, live(clipA.getPath()).getCurrentPosition());
        drag(range, 1, 2, false);
        assertEquals(2000, clipA.getStart());
        assertEquals(2000, live(clipA.getPath()).getCurrentPosition());
        drag(range, 3, 4, true);
        assertEquals(4000, live(clipA.getPath()).getCurrentPosition());
        click(R.id.ei);
        assertEquals(0, clipA.getStart());
        assertEquals(3000, clipA.getEnd());
        assertTrue(saved().isTrimmed());
    }

    private List<MediaItem> queue() {
        return MediaQueue.instance.snapshot();
    }

    private static View withText(View view, String text) {
        // Depth first over the view tree; the first TextView with exactly this text wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void sortReordersDeletesWithUndoAddsAndCancels() throws Exception {
        openSort();
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.f6);
        assertNotNull(list);
        // Two clips give three cells; the last one opens SelectorActivity.
        assertEquals(3, list.getAdapter().getItemCount());

        // Drag the first clip past the second.
        View first = child(list, 0);
        float x = first.getLeft() + first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // The long press after DOWN starts the drag; six moves of 0.3 widths carry the clip 1.8
        // widths to the right, past its neighbour.
        first.performLongClick();
        for (int step = 1; step <= 6; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x + step * first.getWidth() * 0.3f, y);
        }
        touch(list, MotionEvent.ACTION_UP, x + 6 * first.getWidth() * 0.3f, y);
        assertEquals(Arrays.asList(clipB, clipA), queue());
        click(R.id.ek);
        assertEquals(Arrays.asList(clipB, clipA), queue());
        assertNotNull(editor.findViewById(R.id.em));
        // The player now starts with clip B.
        assertNotNull(live(clipB.getPath()));
        // After the sort is applied, only clip B, now first, has a live player.
        assertNull(live(clipA.getPath()));

        // Remove the first clip, then undo.
        openSort();
        list = (RecyclerView) editor.findViewById(R.id.f6);
        // A click on a clip cell removes it; the undo view is found by its R.string.b4 text.
        child(list, 0).performClick();
        idle();
        assertEquals(Arrays.asList(clipA), queue());
        View undo = withText(editor.getWindow().getDecorView(), editor.getString(R.string.b4));
        assertNotNull(undo);
        undo.performClick();
        idle();
        assertEquals(Arrays.asList(clipB, clipA), queue());
        assertEquals(3, list.getAdapter().getItemCount());

        // Remove one and add a picked clip, then cancel: the queue is as it was on opening.
        child(list, 0).performClick();
        idle();
        child(list, list.getAdapter().getItemCount() - 1).performClick();
        idle();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(SelectorActivity.class.getName(), pick.getComponent().getClassName());
        MediaItem clipC = new MediaItem(3, "/sdcard/c.mp4", 4000, 0, 0, 640, 360);
        ArrayList<MediaItem> picked = new ArrayList<>(Arrays.asList(clipC));
        // Delivers the picker's RESULT_OK with clip C, as if the user had chosen it.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(SelectorActivity.RESULT_LIST, picked));
        idle();
        assertEquals(Arrays.asList(clipA, clipC), queue());
        assertEquals(3, list.getAdapter().getItemCount());
        click(R.id.ei);
        // Cancel restores the queue as it was when sort opened, undoing both the removal and the
        // addition.
        assertEquals(Arrays.asList(clipB, clipA), queue());
    }

    @Test
    public void aFrameCellReboundWhileLoadingLoadsItsNewFrame() {
        RecyclerView strip = (RecyclerView) editor.findViewById(R.id.f5);
        RecyclerView.ViewHolder cell = strip.findViewHolderForAdapterPosition(1);
        // A Glide Request whose isRunning is true, with other booleans false and ints 0, so the
        // cell looks like a load is still in flight.
        Request running = (Request) Proxy.newProxyInstance(Request.class.getClassLoader(), new Class<?>[] {Request.class},
                (p, m, a) -> m.getName().equals("isRunning") ? Boolean.TRUE : m.getReturnType() == boolean.class
                        ? Boolean.FALSE : m.getReturnType() == int.class ? Integer.valueOf(0) : null);
        cell.itemView.setTag(R.id.glide_tag, running);
        strip.getAdapter().bindViewHolder(cell, 2);
        // Rebinding to position 2 must replace the running request in the tag with a new one.
        assertNotSame(running, cell.itemView.getTag(R.id.glide_tag));
    }

    /** A long press on the frame strip opens the sort tool. */
    private void openSort() {
        View strip = editor.findViewById(R.id.f5);
        touch(strip, MotionEvent.ACTION_DOWN, 10, strip.getHeight() / 2f);
        // Idles past the long-press timeout plus 100 ms, so the long press fires before UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(strip, MotionEvent.ACTION_UP, 10, strip.getHeight() / 2f);
    }
}
