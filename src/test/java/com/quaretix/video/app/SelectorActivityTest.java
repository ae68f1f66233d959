/*
 * Drives SelectorActivity under Robolectric against a fake MediaStore. Each test inserts video
 * rows through the content resolver and opens the picker, mostly through the home screen's R.id.dh
 * click. It idles the main looper so the loaded list is bound, then clicks cells and checks
 * MediaQueue.instance, the toasts, the result intent and the next started activity. setUp resets
 * shared statics, runs Rx io and computation work on the trampoline, registers VideoStoreProvider
 * and empties the queue, so every test starts from the same state. tearDown puts the Rx handlers
 * back.
 */
package com.quaretix.video.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaretix.media.model.MediaItem;
import com.quaretix.video.R;
import com.quaretix.video.app.glide.MediaQueue;
import com.quaretix.video.app.ui.edit.EditMainActivity;
import com.quaretix.video.app.ui.home.MainActivity;
import com.quaretix.video.app.ui.home.SelectorActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectorActivityTest {
    /**
     * Rows are inserted under this URI, and captureIsLookedUpInMediaStore appends an id with no
     * row to it.
     */
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    @Before
    public void setUp() {
        // Runs first, before this test's own setup writes any shared state.
        TestStatics.reset();
        // The query and capture lookup run on Rx schedulers; run them in line so results are
        // ready when the main looper is idled.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        // Registered under MediaStore.AUTHORITY so the inserts in video() and the picker's own
        // query reach the same provider.
        Robolectric.setupContentProvider(VideoStoreProvider.class, MediaStore.AUTHORITY);
        // The queue is a static singleton that outlives each test; it is emptied here because
        // tests assert on its contents and on isEmpty().
        MediaQueue.instance.replaceAll(null);
    }

    @After
    public void tearDown() {
        // Removes the trampoline handlers so later test classes get the normal schedulers again.
        RxJavaPlugins.reset();
    }

    /**
     * Tests that skip this, like refusedPermissionClosesTheScreen, make the picker ask for
     * permission instead of loading.
     */
    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Durations are in milliseconds, so 83000 shows as "01:23". Width and height are fixed, and
     * the returned row URI is what the capture test hands back as a recorded video.
     */
    private static Uri video(String path, long duration, long taken) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DURATION, duration);
        values.put(MediaStore.Video.Media.WIDTH, 640);
        values.put(MediaStore.Video.Media.HEIGHT, 360);
        values.put(MediaStore.Video.Media.DATE_TAKEN, taken);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(VIDEOS, values);
    }

    /** Four videos; the newest is under a second, so the grid shows a, d, b. */
    private static void fourVideos() {
        // Newest first by DATE_TAKEN the order is c (4000), a (3000), d (2000), b (1000); c at 999
        // ms is dropped, so positions 0, 1, 2 hold a, d, b.
        video("/sdcard/b.mp4", 5000, 1000);
        video("/sdcard/d.mp4", 62000, 2000);
        video("/sdcard/a.mp4", 83000, 3000);
        video("/sdcard/c.mp4", 999, 4000);
    }

    private static void idle() {
        // Clicks and loaded results are applied by tasks queued on the main looper, so asserts
        // must follow an idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SelectorActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume; the idle then binds the
        // loaded list so cells exist to click.
        SelectorActivity activity = Robolectric.buildActivity(SelectorActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the picker the way the home screen's Create does. */
    private static SelectorActivity openFromCreate() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The picker is launched from the intent this click starts, so any extras the home screen
        // adds are kept.
        home.findViewById(R.id.dh).performClick();
        return open(shadowOf(home).getNextStartedActivity());
    }

    private static View cell(SelectorActivity activity, int position) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.dk);
        // Returns null for a position that isn't laid out; the grids here hold at most three
        // cells.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void next(SelectorActivity activity) {
        activity.findViewById(R.id.gv).performClick();
        // Idled so the queue update or the started activity is in place before the test asserts.
        idle();
    }

    private static List<String> paths(List<MediaItem> items) {
        List<String> paths = new ArrayList<>();
        for (MediaItem item : items) {
            paths.add(item.getPath());
        }
        return paths;
    }

    private static void assertStarted(Activity from, Class<?> expected) {
        // getNextStartedActivity pops the intent, so a second call sees the activity started after
        // it.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
    }

    @Test
    public void createShowsGridAndPickingTwoOpensEditorWithThemInTapOrder() {
        grant();
        fourVideos();
        SelectorActivity activity = openFromCreate();

        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.dk);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, grid.getVisibility());
        // 83000 ms is 83 s, shown as 01:23; 62000 as 01:02; 5000 as 00:05, in grid order a, d, b.
        String[] durations = {"01:23", "01:02", "00:05"};
        for (int i = 0; i < 3; i++) {
            assertEquals(durations[i], ((TextView) cell(activity, i).findViewById(R.id.fo)).getText().toString());
            assertNotNull(((ImageView) cell(activity, i).findViewById(R.id.fn)).getDrawable());
        }

        // d, then a, then b on and off again.
        cell(activity, 1).performClick();
        cell(activity, 0).performClick();
        cell(activity, 2).performClick();
        // Tapping b shows its R.id.fp; the second tap on it hides that again, while d's stays
        // shown.
        assertEquals(View.VISIBLE, cell(activity, 2).findViewById(R.id.fp).getVisibility());
        cell(activity, 2).performClick();
        assertEquals(View.GONE, cell(activity, 2).findViewById(R.id.fp).getVisibility());
        assertEquals(View.VISIBLE, cell(activity, 1).findViewById(R.id.fp).getVisibility());

        // The queue must hold the tap order d, a, not the grid order a, d, and carry the row's
        // duration and width.
        next(activity);
        assertTrue(activity.isFinishing());
        List<MediaItem> queue = MediaQueue.instance.snapshot();
        assertEquals(List.of("/sdcard/d.mp4", "/sdcard/a.mp4"), paths(queue));
        assertEquals(62000, queue.get(0).getDuration());
        assertEquals(640, queue.get(0).getWidth());
        Intent toEditor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditMainActivity.class.getName(), toEditor.getComponent().getClassName());
        // The editor is built from the exact intent the picker started, to check which of its two
        // views it shows for this entry.
        EditMainActivity editor = Robolectric.buildActivity(EditMainActivity.class, toEditor).setup().get();
        assertEquals(View.GONE, editor.findViewById(R.id.dd).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ef).getVisibility());
    }

    @Test
    public void aRecycledCellShowsTheCheckMarkOfTheClipItNowHolds() {
        grant();
        fourVideos();
        SelectorActivity activity = openFromCreate();
        cell(activity, 1).performClick();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.dk);
        RecyclerView.ViewHolder picked = grid.findViewHolderForAdapterPosition(1);
        // Rebinding the picked holder to unpicked position 2 must hide the mark, and back to 1
        // must show it, so the mark follows the position and is not left on the view.
        grid.getAdapter().bindViewHolder(picked, 2);
        assertEquals(View.GONE, picked.itemView.findViewById(R.id.fp).getVisibility());
        grid.getAdapter().bindViewHolder(picked, 1);
        assertEquals(View.VISIBLE, picked.itemView.findViewById(R.id.fp).getVisibility());
    }

    @Test
    public void nextWithNothingSelectedShowsC9AndStays() {
        grant();
        fourVideos();
        SelectorActivity activity = openFromCreate();
        // Two taps on the same cell leave nothing selected, so Next must toast, stay open, start
        // nothing and leave the queue empty.
        cell(activity, 0).performClick();
        cell(activity, 0).performClick();
        next(activity);
        assertEquals(activity.getString(R.string.c9), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(MediaQueue.instance.isEmpty());
    }

    @Test
    public void onlyShortVideosShowTheEmptyView() {
        grant();
        // 500 ms is under one second, so no cell is shown; Next on this empty list shows no toast
        // at all, unlike the nothing-selected case.
        video("/sdcard/short.mp4", 500, 1000);
        SelectorActivity activity = openFromCreate();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dj).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dk).getVisibility());
        next(activity);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void captureIsLookedUpInMediaStore() {
        grant();
        Uri tooShort = video("/sdcard/short.mp4", 800, 1000);
        Uri recorded = video("/sdcard/rec.mp4", 4000, 2000);
        SelectorActivity activity = openFromCreate();
        ShadowActivity shadow = shadowOf(activity);

        // This click must start a video capture for a result; the three results below reuse that
        // same request.
        activity.findViewById(R.id.dl).performClick();
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());

        // The 800 ms row is under a second, so it is refused with R.string.cd.
        shadow.receiveResult(capture, Activity.RESULT_OK, new Intent().setData(tooShort));
        idle();
        assertEquals(activity.getString(R.string.cd), ShadowToast.getTextOfLatestToast());

        // Only two rows exist, so id 99 finds nothing and gives R.string.cb without closing or
        // queueing.
        shadow.receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(VIDEOS, "99")));
        idle();
        assertEquals(activity.getString(R.string.cb), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(MediaQueue.instance.isEmpty());

        // A row that is long enough is queued alone and opens the editor.
        shadow.receiveResult(capture, Activity.RESULT_OK, new Intent().setData(recorded));
        idle();
        assertStarted(activity, EditMainActivity.class);
        assertEquals(List.of("/sdcard/rec.mp4"), paths(MediaQueue.instance.snapshot()));
    }

    @Test
    public void refusedPermissionClosesTheScreen() {
        // No grant() here, so opening must request READ_EXTERNAL_STORAGE.
        video("/sdcard/a.mp4", 5000, 1000);
        SelectorActivity activity = openFromCreate();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(List.of(request.requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertFalse(activity.isFinishing());

        // One DENIED entry per permission asked, whatever the count.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        idle();
        assertTrue(activity.isFinishing());
        // No adapter is ever set, because the list is never loaded after the refusal.
        assertNull(((RecyclerView) activity.findViewById(R.id.dk)).getAdapter());
    }

    @Test
    public void pickForResultReturnsTheListToTheCaller() {
        grant();
        fourVideos();
        FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        caller.getSupportFragmentManager().beginTransaction().add(fragment, "caller").commitNow();
        // The fragment's startForResult with request code 7 is how a caller asks for the list
        // back.
        SelectorActivity.Companion.startForResult(fragment, 7);
        SelectorActivity activity = open(shadowOf(caller).getNextStartedActivity());

        // b (position 2) then a (position 0), so the result must list b, a in tap order.
        cell(activity, 2).performClick();
        cell(activity, 0).performClick();
        next(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The caller receives the result intent through a parcel.
        Parcel parcel = Parcel.obtain();
        shadowOf(activity).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader, unmarshalling the MediaItem parcelables from the
        // round-tripped extras would fail.
        received.setExtrasClassLoader(MediaItem.class.getClassLoader());
        ArrayList<MediaItem> result = received.getParcelableArrayListExtra(SelectorActivity.RESULT_LIST);
        assertEquals(List.of("/sdcard/b.mp4", "/sdcard/a.mp4"), paths(result));
        // In result mode the picker starts nothing and leaves the shared queue empty.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(MediaQueue.instance.isEmpty());

        // Reopened with the same intent, back finishes the picker without starting another screen.
        SelectorActivity again = open(new Intent(activity.getIntent()));
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void backGoesHomeOrBackToTheEditor() {
        grant();
        SelectorActivity fromCreate = openFromCreate();
        fromCreate.onBackPressed();
        assertStarted(fromCreate, MainActivity.class);

        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        // The true flag marks the picker as opened from the editor, so back must return there and
        // finish.
        SelectorActivity.Companion.start(editor, true);
        SelectorActivity fromEditor = open(shadowOf(editor).getNextStartedActivity());
        fromEditor.onBackPressed();
        assertStarted(fromEditor, EditMainActivity.class);
        assertTrue(fromEditor.isFinishing());
    }
}
