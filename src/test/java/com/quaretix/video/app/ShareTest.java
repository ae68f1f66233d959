/*
 * Tests the share screen that SaveActivity shows once a save ends. Setup writes a small file under
 * AppConfig's storage path and registers a fake video frame for it. It then launches SaveActivity
 * with an empty MediaQueue and posts the OutputConfig a finished save posts on the default
 * EventBus. Tests check the path text and Glide thumbnail, survival across recreation, the send
 * intent per share platform, the view intent, ShareProvider's content URI and the new-project
 * button. NATIVE graphics mode gives real bitmap pixels, so the thumbnail's color can be read
 * back.
 */
package com.quaretix.video.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.quaretix.media.model.MediaItem;
import com.quaretix.video.R;
import com.quaretix.video.app.config.AdConfig;
import com.quaretix.video.app.config.AppConfig;
import com.quaretix.video.app.frame.OutputConfig;
import com.quaretix.video.app.frame.PlaybackConfig;
import com.quaretix.video.app.glide.MediaQueue;
import com.quaretix.video.app.ui.home.SelectorActivity;
import com.quaretix.video.app.ui.save.SaveActivity;
import com.quaretix.video.app.ui.save.SaveFragment;
import com.quaretix.video.app.ui.save.ShareFragment;
import com.quaretix.video.app.ui.save.ShareProvider;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** The share screen SaveActivity shows once the save posts its OutputConfig. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    /**
     * Written to the saved file and compared byte for byte with what ShareProvider serves.
     */
    private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};

    /**
     * Fills the fake frame; finding it at pixel (1, 1) proves the thumbnail came from this frame
     * and not a placeholder.
     */
    private static final int FRAME_COLOR = 0xFF3366CC;

    private Application app;
    private File saved;
    private SaveActivity activity;
    /**
     * Kept so shareScreenStaysThroughTwoRecreations can recreate the same activity.
     */
    private ActivityController<SaveActivity> controller;

    @Before
    public void saveAndOpenShareScreen() throws Exception {
        TestStatics.reset();
        app = RuntimeEnvironment.getApplication();
        File dir = new File(AppConfig.INSTANCE.getStoragePath());
        // Passes when the directory already exists or is created now.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        // A new name each test, as the save's time-stamped names: Glide's memory cache outlives a test.
        saved = new File(dir, System.nanoTime() + ".mp4");
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(VIDEO);
        }
        // The device's retriever gives Glide the video's frame (Robolectric answers the
        // no-time request with the frame at 1 us); the saved file is no image BitmapFactory reads.
        Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        frame.eraseColor(FRAME_COLOR);
        // The retriever may get a file descriptor rather than a path; mapping every descriptor to
        // the saved path makes it hit the same DataSource key addFrame uses.
        DataSource.setFileDescriptorTransform((fd, offset) -> saved.getPath());
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(saved.getPath()), 1, frame);
        // With an empty queue the save screen starts no save: the test plays the save's end by
        // posting the OutputConfig the save posts when it has written the file.
        MediaQueue.instance.replaceAll(null);
        // A default PlaybackConfig under the effect key is enough to build the screen.
        Intent launch = new Intent(app, SaveActivity.class).putExtra(SaveActivity.getEffectKey(), new PlaybackConfig());
        controller = Robolectric.buildActivity(SaveActivity.class, launch).setup();
        activity = controller.get();
        // R.id.gv stays invisible until the save ends; shareScreenShowsPathAndThumbnail checks
        // that it turns visible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gv).getVisibility());
        // The idle delivers the event on the main thread, where it switches the screen to the
        // share fragment.
        EventBus.getDefault().post(new OutputConfig(saved.getPath()));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShareFragment fragment() {
        // Null until the share fragment has been added under its tag.
        return (ShareFragment) activity.getSupportFragmentManager().findFragmentByTag(ShareFragment.Companion.getTag());
    }

    private Uri shareUri() {
        return ShareProvider.getShareUri(saved);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Marked enabled so the package manager lists the app as installed.
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Taps the platform's item in the share row; returns the activity started, or null. */
    private Intent tap(ShareFragment.SharePlatform platform) {
        RecyclerView row = (RecyclerView) activity.findViewById(R.id.et);
        View item = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            // Items are matched by identity with the enum constant set as their tag; if several
            // matched, the last one would be clicked.
            if (row.getChildAt(i).getTag() == platform) {
                item = row.getChildAt(i);
            }
        }
        assertNotNull(platform + " is in the share row", item);
        item.performClick();
        idle();
        // Null when the tap started nothing, e.g. when the target app isn't installed.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertSendsVideo(String packageName, Intent intent) {
        assertNotNull(packageName, intent);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(packageName, intent.getPackage());
        // The stream must be the ShareProvider URI and carry a read grant, or the receiving app
        // could not open the file.
        assertEquals(shareUri(), intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareScreenShowsPathAndThumbnail() throws Exception {
        assertNotNull(fragment());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SaveFragment.Companion.getTag()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gv).getVisibility());
        assertEquals(saved.getPath(), ((TextView) activity.findViewById(R.id.es)).getText().toString());
        // Five items, the five platforms tapped in platformsShareToInstalledAppsOrTellWhyNot.
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.et)).getChildCount());

        ImageView thumb = (ImageView) activity.findViewById(R.id.er);
        Drawable shown = null;
        // Glide decodes off the main thread, so this polls up to 100 times, 50 ms apart (about 5
        // s), idling each time to deliver the result.
        for (int i = 0; i < 100 && !(shown instanceof GlideBitmapDrawable); i++) {
            Thread.sleep(50);
            idle();
            shown = thumb.getDrawable();
            // Glide fades the frame in over the placeholder, or sets it directly.
            if (shown instanceof TransitionDrawable) {
                shown = ((TransitionDrawable) shown).getDrawable(1);
            }
        }
        assertTrue("thumbnail: " + shown, shown instanceof GlideBitmapDrawable);
        assertEquals(FRAME_COLOR, ((GlideBitmapDrawable) shown).getBitmap().getPixel(1, 1));
    }

    @Test
    public void shareScreenStaysThroughTwoRecreations() {
        for (int i = 0; i < 2; i++) {
            activity = controller.recreate().get();
            idle();
            assertNotNull(fragment());
            assertEquals(saved.getPath(), ((TextView) activity.findViewById(R.id.es)).getText().toString());
        }
    }

    @Test
    public void platformsShareToInstalledAppsOrTellWhyNot() {
        // With no target app installed, each of the four taps starts nothing and shows its own
        // toast.
        assertNull(tap(ShareFragment.SharePlatform.WhatsApp));
        assertEquals(app.getString(R.string.c5), ShadowToast.getTextOfLatestToast());
        assertNull(tap(ShareFragment.SharePlatform.Instagram));
        assertEquals(app.getString(R.string.c4), ShadowToast.getTextOfLatestToast());
        assertNull(tap(ShareFragment.SharePlatform.Facebook));
        assertEquals(app.getString(R.string.c2), ShadowToast.getTextOfLatestToast());
        assertNull(tap(ShareFragment.SharePlatform.GooglePlus));
        assertEquals(app.getString(R.string.c3), ShadowToast.getTextOfLatestToast());

        install("com.whatsapp");
        install("com.instagram.android");
        install("com.facebook.katana");
        install("com.google.android.apps.plus");
        // Once they are installed, the same taps must send directly and add no toast.
        int toasts = ShadowToast.shownToastCount();
        assertSendsVideo("com.whatsapp", tap(ShareFragment.SharePlatform.WhatsApp));
        assertSendsVideo("com.instagram.android", tap(ShareFragment.SharePlatform.Instagram));
        assertSendsVideo("com.facebook.katana", tap(ShareFragment.SharePlatform.Facebook));
        assertSendsVideo("com.google.android.apps.plus", tap(ShareFragment.SharePlatform.GooglePlus));
        assertEquals(toasts, ShadowToast.shownToastCount());

        // More wraps the same send intent in a chooser instead of naming a package.
        Intent chooser = tap(ShareFragment.SharePlatform.More);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(shareUri(), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void previewOpensTheVideoOrTellsNoAppCan() {
        View play = activity.findViewById(R.id.eq);
        play.performClick();
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(shareUri(), view.getData());
        assertEquals(AdConfig.INSTANCE.getVideoMimeType(), view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // From here Robolectric refuses to start an intent no installed app resolves, so the
        // second tap must fail and toast.
        shadowOf(app).checkActivities(true);
        play.performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No apps could open this video file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void providerServesTheSavedFile() throws Exception {
        Uri uri = shareUri();
        assertEquals(ShareProvider.AUTHORITY, uri.getAuthority());
        assertEquals("content", uri.getScheme());
        // Read in 64-byte chunks until read() returns -1, then compared with what setup wrote.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] buffer = new byte[64];
            for (int n; (n = in.read(buffer)) > 0; ) {
                read.write(buffer, 0, n);
            }
            assertArrayEquals(VIDEO, read.toByteArray());
        }
    }

    @Test
    public void newProjectClearsTheQueueAndOpensThePicker() {
        // An item is added first so that clearing the queue can be observed.
        MediaQueue.instance.add(new MediaItem(1, saved.getPath(), 1, 0, 1000, 0, 0));
        activity.findViewById(R.id.gv).performClick();
        idle();
        assertTrue(MediaQueue.instance.isEmpty());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectorActivity.class.getName(), next.getComponent().getClassName());
        // Both flags start the picker in a fresh task, so back from it can't reach this save
        // screen.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }
}
