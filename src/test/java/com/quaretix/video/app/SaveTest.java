/*
 * Runs whole saves of the media queue into MP4 files under Robolectric. A shadow H.264 encoder,
 * whose failures the test controls, and ShadowMediaExtractor tracks for each clip's video and
 * audio stand behind the save. Each test fills MediaQueue, launches SaveActivity with a
 * PlaybackConfig and pumps the main looper until the share screen appears or the progress text
 * turns into a retry button. Results come from the save folder, the encoder's recorded formats,
 * broadcast intents, dialogs and stored counters. Each clip's audio has one constant sample level,
 * so the saved file can be searched for it.
 */
package com.quaretix.video.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Surface;
import android.widget.TextView;

import com.quaretix.media.model.MediaItem;
import com.quaretix.video.R;
import com.quaretix.video.app.config.AppConfig;
import com.quaretix.video.app.frame.ItemProperty;
import com.quaretix.video.app.frame.PlaybackConfig;
import com.quaretix.video.app.glide.MediaQueue;
import com.quaretix.video.app.ui.edit.EditMainActivity;
import com.quaretix.video.app.ui.save.SaveActivity;
import com.quaretix.video.app.ui.save.ShareFragment;
import com.quaretix.video.util.FileUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Saving the edited queue to an MP4: SaveActivity, SaveFragment and the generators. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    private static final String AVC = "video/avc";
    /**
     * Sample level of the music track, kept apart from the clips' 1000 and 2000.
     */
    private static final short MUSIC = 3000;

    private Application app;
    /**
     * Save folder, set as AppConfig's storage path before each test.
     */
    private File folder;
    /** The formats the device's video encoder was configured with, in order. */
    private final List<MediaFormat> encoderFormats = Collections.synchronizedList(new ArrayList<MediaFormat>());
    /** How many of the next frames the device's video encoder refuses. */
    private volatile int encoderFailures;
    /**
     * Every controller built, so tearDown can destroy them all.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        TestStatics.reset();
        app = RuntimeEnvironment.getApplication();
        folder = new File(app.getExternalFilesDir(null), "Saved");
        AppConfig.INSTANCE.setStoragePath(folder.getPath());
        // replaceAll(null) comes first, so each test's own clips are the ones saved.
        MediaQueue.instance.replaceAll(null);
        // The device's H.264 encoder: 4 bytes out per frame in.
        ShadowMediaCodec.addEncoder(AVC, new ShadowMediaCodec.CodecConfig(640 * 640 * 3 / 2, 4,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Each refused frame counts down; Integer.MAX_VALUE makes every frame
                        // fail.
                        if (encoderFailures > 0) {
                            encoderFailures--;
                            throw new IllegalStateException("encoder error");
                        }
                        // An empty input writes nothing.
                        if (in.hasRemaining()) {
                            out.putInt(0);
                        }
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Records each configure call in order, so tests can see the colour format
                        // and size each attempt asked for.
                        encoderFormats.add(format);
                    }
                }));
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : controllers) {
            // The screens are destroyed first, so that a running save can stop.
            controller.pause().stop().destroy();
        }
        // A save that is still running stops once its screen is gone; wait for it.
        for (int i = 0; i < 500 && saving(); i++) {
            Thread.sleep(20);
        }
        // After about 10 s (500 waits of 20 ms), a save that is still running fails the test.
        assertFalse(saving());
    }

    private static boolean saving() {
        // True only while some thread has the save subscriber class, or a class nested in it, on
        // its stack.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement element : stack) {
                if (element.getClassName().startsWith("com.quaretix.video.app.ui.save.SaveFragment$SaveSubscriber")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A clip with a video track and 16-bit stereo 48 kHz audio at a constant level. */
    private MediaItem clip(String name, int durationMs, int width, int height, short level) throws Exception {
        String path = file(name).getPath();
        MediaFormat video = MediaFormat.createVideoFormat(AVC, width, height);
        // Duration in microseconds, as KEY_DURATION expects.
        video.setLong(MediaFormat.KEY_DURATION, durationMs * 1000L);
        // 1024 zero bytes of sample data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[1024]);
        addAudio(path, durationMs, level);
        // The id is the name's hash; the two zero fields are left at 0 by these tests.
        return new MediaItem(name.hashCode(), path, durationMs, 0, 0, width, height);
    }

    private void addAudio(String path, int durationMs, short level) {
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
        audio.setLong(MediaFormat.KEY_DURATION, durationMs * 1000L);
        // 48 samples per ms per channel and two channels: 500 ms gives 48000 shorts.
        short[] samples = new short[48 * durationMs * 2];
        Arrays.fill(samples, level);
        // Native byte order, the same order count() uses when it reads the saved file.
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.nativeOrder());
        bytes.asShortBuffer().put(samples);
        // Added under the same path as any video track, so a clip has both.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), audio, bytes.array());
    }

    private File file(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // One byte so the file exists on disk; its tracks are registered with the extractor by
            // path.
            out.write(1);
        }
        return file;
    }

    private MediaItem music() throws Exception {
        String path = file("song.m4a").getPath();
        addAudio(path, 1000, MUSIC);
        // Width and height 0: an item with audio only.
        return new MediaItem(99, path, 1000, 0, 0, 0, 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts SaveActivity with the intent the editor sends, after leaving the last one. */
    private SaveActivity launch(Intent intent) {
        // Goes backwards so removing by index skips nothing; only SaveActivity controllers are
        // destroyed here, and any editor's is kept.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (controllers.get(i).get() instanceof SaveActivity) {
                controllers.remove(i).pause().stop().destroy();
            }
        }
        ActivityController<SaveActivity> controller = Robolectric.buildActivity(SaveActivity.class, intent);
        controllers.add(controller);
        return controller.setup().get();
    }

    private SaveActivity launch(PlaybackConfig config) {
        // The PlaybackConfig goes as an extra under SaveActivity's effect key.
        return launch(new Intent(app, SaveActivity.class).putExtra(SaveActivity.getEffectKey(), config));
    }

    private static TextView progressText(SaveActivity activity) {
        return (TextView) activity.findViewById(R.id.en);
    }

    /** Runs the main looper until the share screen shows or the progress text offers a retry. */
    private static void awaitEnd(SaveActivity activity) throws Exception {
        // Up to two minutes; each round runs work posted to the main thread, so the save's updates
        // are handled there.
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; ) {
            idle();
            // An enabled progress text is the retry offer; it is disabled while a save runs.
            if (shareScreen(activity) != null || progressText(activity).isEnabled()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("save did not end");
    }

    private static ShareFragment shareScreen(SaveActivity activity) {
        // Looked up by ShareFragment's tag; null until the fragment is added.
        return (ShareFragment) activity.getSupportFragmentManager().findFragmentByTag(ShareFragment.Companion.getTag());
    }

    private File savedFile() {
        File[] files = folder.listFiles();
        assertNotNull(files);
        // Exactly one file is expected in the folder.
        assertEquals(1, files.length);
        return files[0];
    }

    /** How often each of the given levels occurs among the file's 16-bit samples. */
    private static int[] count(File file, short... levels) throws Exception {
        // The whole file is read as native-order shorts; asShortBuffer ignores an odd trailing
        // byte.
        ShortBuffer samples = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.nativeOrder()).asShortBuffer();
        int[] counts = new int[levels.length];
        while (samples.hasRemaining()) {
            short sample = samples.get();
            for (int i = 0; i < levels.length; i++) {
                if (sample == levels[i]) {
                    counts[i]++;
                }
            }
        }
        return counts;
    }

    private SaveActivity save(PlaybackConfig config) throws Exception {
        SaveActivity activity = launch(config);
        awaitEnd(activity);
        return activity;
    }

    private static PlaybackConfig config(int fit, boolean blur) {
        PlaybackConfig config = new PlaybackConfig();
        config.setFitMode(fit);
        // The mirrored flag is what these tests use for blur.
        config.setMirrored(blur);
        return config;
    }

    private MediaFormat lastEncoderFormat() {
        // The last configure call, made by the last attempt.
        return encoderFormats.get(encoderFormats.size() - 1);
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void editThenSaveWritesTheVideoWithMusicAndOpensTheShareScreen() throws Exception {
        MediaQueue.instance.add(clip("a.mp4", 500, 640, 640, (short) 1000));
        MediaQueue.instance.add(clip("b.mp4", 500, 640, 640, (short) 2000));
        ActivityController<EditMainActivity> editor = Robolectric.buildActivity(EditMainActivity.class).setup();
        controllers.add(editor);
        MediaItem music = music();
        // SELECT is posted before APPLY, in that order, for the same music item.
        EventBus.getDefault().post(new ItemProperty(ItemProperty.SELECT, music));
        EventBus.getDefault().post(new ItemProperty(ItemProperty.APPLY, music));
        // The latest dialog after this click is kept, so that later checks can show no rate prompt
        // replaced it.
        editor.get().findViewById(R.id.gv).performClick();
        Dialog editorDialog = latestDialog();

        // SaveActivity is built from the Intent the editor sent.
        SaveActivity activity = launch(shadowOf(editor.get()).getNextStartedActivity());
        final List<Integer> percents = new ArrayList<>();
        progressText(activity).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Each text change is read as a whole number once its % sign is removed.
                percents.add(Integer.valueOf(s.toString().replace("%", "")));
            }
        });
        awaitEnd(activity);

        // Percent steps rise to the end, then the share screen shows the file in the save folder.
        assertTrue(percents.toString(), percents.size() > 10 && percents.get(percents.size() - 1) > 90);
        for (int i = 1; i < percents.size(); i++) {
            // Strictly rising, so a repeated value also fails.
            assertTrue(percents.toString(), percents.get(i) > percents.get(i - 1));
        }
        assertNotNull(shareScreen(activity));
        File saved = savedFile();
        assertTrue(saved.getName().endsWith(".mp4"));
        assertEquals(saved.getPath(), ((TextView) activity.findViewById(R.id.es)).getText().toString());
        // The first broadcast asks the media scanner to scan the saved file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        // The music is the soundtrack, in place of the clips' own audio.
        int[] counts = count(saved, (short) 1000, (short) 2000, MUSIC);
        assertEquals(0, counts[0] + counts[1]);
        // 48 × 1000 × 2 = 96000 music samples, for the clips' combined 1000 ms.
        assertEquals(48 * 1000 * 2, counts[2]);
        // The first save never asks for a rating.
        assertSame(editorDialog, latestDialog());
    }

    @Test
    public void clipsAudioIsMergedOverBothClips() throws Exception {
        MediaQueue.instance.add(clip("a.mp4", 500, 640, 640, (short) 1000));
        MediaQueue.instance.add(clip("b.mp4", 300, 640, 640, (short) 2000));
        assertNotNull(shareScreen(save(config(0, false))));
        byte[] bytes = Files.readAllBytes(savedFile().toPath());
        ShortBuffer samples = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer();
        int a = 0;
        int b = 0;
        while (samples.hasRemaining()) {
            short sample = samples.get();
            if (sample == 1000) {
                // Once any b sample has been seen, no further a sample may appear.
                assertEquals("a's audio comes before b's", 0, b);
                a++;
            } else if (sample == 2000) {
                b++;
            }
        }
        // 48 kHz stereo frames for each clip's whole length.
        assertEquals(48 * 500 * 2, a);
        // a: 48 × 500 × 2 = 48000 samples; b: 48 × 300 × 2 = 28800.
        assertEquals(48 * 300 * 2, b);
    }

    @Test
    public void failedSaveOffersRetryAndRetrySaves() throws Exception {
        MediaQueue.instance.add(clip("a.mp4", 200, 640, 640, (short) 1000));
        // Every frame the encoder gets fails, whichever attempt sends it.
        encoderFailures = Integer.MAX_VALUE;
        SaveActivity activity = save(config(0, false));
        TextView progress = progressText(activity);
        assertTrue(progress.isEnabled());
        // The progress text now shows the retry string and takes clicks.
        assertEquals(app.getString(R.string.c8), progress.getText().toString());
        assertNull(shareScreen(activity));
        // A failed save leaves no file in the folder.
        assertEquals(0, folder.listFiles().length);

        encoderFailures = 0;
        // The click restarts the save and disables the text at once.
        progress.performClick();
        assertFalse(progress.isEnabled());
        awaitEnd(activity);
        assertNotNull(shareScreen(activity));
        assertEquals(savedFile().getPath(), ((TextView) activity.findViewById(R.id.es)).getText().toString());
    }

    @Test
    public void retryAfterPlayerErrorSaves() throws Exception {
        // The clip's video track can't be read at first, so the player reports an error.
        String path = file("late.mp4").getPath();
        // Audio only at first: no video track is registered for this path yet.
        addAudio(path, 200, (short) 1000);
        MediaQueue.instance.add(new MediaItem(7, path, 200, 0, 0, 640, 640));
        SaveActivity activity = save(config(0, false));
        assertTrue(progressText(activity).isEnabled());

        MediaFormat video = MediaFormat.createVideoFormat(AVC, 640, 640);
        video.setLong(MediaFormat.KEY_DURATION, 200000L);
        // Added before the retry, so the second attempt can read the video track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[1024]);
        progressText(activity).performClick();
        awaitEnd(activity);
        assertNotNull(shareScreen(activity));
    }

    @Test
    public void fileCheckTellsFilesFromFolders() throws Exception {
        String file = file("x.m4a").getPath();
        // checkFile(path, true) holds for a file, and checkFile(path, false) for a folder.
        assertTrue(FileUtils.checkFile(file, true));
        assertFalse(FileUtils.checkFile(file, false));
        assertTrue(FileUtils.checkFile(app.getCacheDir().getPath(), false));
    }

    @Test
    public void hardwareFailureFallsBackToSoftwareUntilFiveSkipIt() throws Exception {
        MediaQueue.instance.add(clip("a.mp4", 200, 640, 640, (short) 1000));
        // The encoder fails once, in the hardware attempt (which first asks for a surface encoder).
        encoderFailures = 1;
        assertNotNull(shareScreen(save(config(0, false))));
        savedFile();
        int surface = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
        int yuv = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        // The surface-input format is asked for first, and the YUV configurations follow the
        // failure.
        assertEquals(Arrays.asList(surface, yuv, yuv), colorFormats());
        // The one hardware failure is counted.
        assertEquals(1, TheApplication.getInt("hard_failed_cnt", 0));

        // After five counted failures the software generator runs straight away.
        TheApplication.putInt("hard_failed_cnt", 5);
        // Cleared so that only this save's configurations are compared.
        encoderFormats.clear();
        assertNotNull(shareScreen(save(config(0, false))));
        assertEquals(Arrays.asList(yuv), colorFormats());
        // Reaching the limit also sets the disable_hardware flag.
        assertTrue(TheApplication.getBoolean("disable_hardware", false));
    }

    private List<Integer> colorFormats() {
        List<Integer> formats = new ArrayList<>();
        for (MediaFormat format : encoderFormats) {
            formats.add(format.getInteger(MediaFormat.KEY_COLOR_FORMAT));
        }
        return formats;
    }

    @Test
    public void outputIsTheFirstClipsAspectOnlyWithOriginalFitAndNoBlur() throws Exception {
        MediaItem wide = clip("wide.mp4", 100, 1920, 1080, (short) 1000);
        MediaItem tall = clip("tall.mp4", 100, 1080, 1920, (short) 1000);
        // A 1920x1080 first clip scaled to width 640 gives height 360, which becomes 368, the next
        // multiple of 16; a tall first clip swaps the two. Blur or fit mode 1 gives a square
        // 640x640.
        int[][] cases = {
                // first clip, fit, blur, width, height
                {0, 0, 0, 640, 368},
                {1, 0, 0, 368, 640},
                {1, 0, 1, 640, 640},
                {0, 1, 0, 640, 640},
        };
        for (int[] c : cases) {
            // The second clip is always tall, so only the first clip's shape decides the output.
            MediaQueue.instance.replaceAll(Arrays.asList(c[0] == 0 ? wide : tall, tall));
            assertNotNull(shareScreen(save(config(c[1], c[2] == 1))));
            String name = Arrays.toString(c);
            // Checked on the last configuration, the one the successful attempt used.
            assertEquals(name, c[3], lastEncoderFormat().getInteger(MediaFormat.KEY_WIDTH));
            assertEquals(name, c[4], lastEncoderFormat().getInteger(MediaFormat.KEY_HEIGHT));
        }
    }

    @Test
    public void rateDialogOnEverySecondSaveAtMostWeeklyNeverInIndonesia() throws Exception {
        MediaQueue.instance.add(clip("a.mp4", 100, 640, 640, (short) 1000));
        // The default locale is changed for each case and put back in finally.
        Locale locale = Locale.getDefault();
        try {
            // Saves counted so far, last prompt time, country -> asked?
            assertRatePrompt(1, 0, "US", false);
            // With 2 saves counted and no earlier prompt, this save asks.
            assertRatePrompt(2, 0, "US", true);
            // The counter moved from 2 to 3 with this save.
            assertEquals(3, TheApplication.getInt("save_rate", 0));
            // Six days since the last prompt is under a week, so there is no prompt.
            assertRatePrompt(4, System.currentTimeMillis() - 6 * 24 * 3600 * 1000L, "US", false);
            // Same count with no earlier prompt, but with country ID there is no prompt.
            assertRatePrompt(4, 0, "ID", false);
        } finally {
            Locale.setDefault(locale);
        }
    }

    private void assertRatePrompt(int saves, long lastShown, String country, boolean asked) throws Exception {
        // Stored before the save starts, since the save reads them.
        TheApplication.putInt("save_rate", saves);
        TheApplication.putLong("show_rate_time", lastShown);
        Locale.setDefault(new Locale("en", country));
        Dialog before = latestDialog();
        SaveActivity activity = save(config(0, false));
        assertNotNull(shareScreen(activity));
        Dialog dialog = latestDialog();
        String name = saves + " " + country;
        // Asked means an AlertDialog that is new since the save began and is still showing.
        assertEquals(name, asked, dialog != before && dialog instanceof AlertDialog && dialog.isShowing());
        if (asked) {
            // A prompt stores its time, which must fall within the last minute.
            assertTrue(TheApplication.getLong("show_rate_time", 0) > System.currentTimeMillis() - 60000);
        }
    }

    @Test
    public void unusableFolderClosesAndBackWhileSavingAsksToStop() throws Exception {
        MediaQueue.instance.add(clip("a.mp4", 2000, 640, 640, (short) 1000));
        // A path below a regular file cannot be a folder.
        AppConfig.INSTANCE.setStoragePath(file("not-a-folder").getPath() + "/Saved");
        SaveActivity activity = launch(config(0, false));
        // This message shows before anything is saved, and its positive button closes the screen.
        assertEquals(app.getString(R.string.bt), message(latestDialog()));
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        AppConfig.INSTANCE.setStoragePath(folder.getPath());
        activity = launch(config(0, false));
        // Back during the save asks whether to stop: negative keeps saving and positive finishes
        // the screen.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.by), message(latestDialog()));
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    private static void tap(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        // Runs work the click posted before the test checks the result.
        idle();
    }
}
