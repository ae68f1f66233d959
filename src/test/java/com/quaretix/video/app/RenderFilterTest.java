/*
 * Checks GLRenderer and the blur filter classes under Robolectric's GLES20 shadows, where no real
 * drawing happens. Each test drives frames and then reads the private fields of the renderer and
 * its filters by reflection. The tests change a mutable Settings object, which implements
 * RenderConfig, between frames, and later frames show the change. Setup sets the config, then
 * creates and sizes a 1080x1080 surface before any frame. Two tests install ClearColorShadow to
 * capture the clear colour and uploaded texture pixels. Others check FilterConfigFactory's filter
 * id table and the camera renderer's NV21 upload.
 */
package com.quaretix.video.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.opengl.GLES20;

import com.quaretix.effect.config.FilterConfig;
import com.quaretix.effect.config.FilterConfigFactory;
import com.quaretix.effect.filter.VideoFilter;
import com.quaretix.filter.config.IFilterId;
import com.quaretix.video.player.GLRenderer;
import com.quaretix.video.player.RenderConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.filter.blur.BrighterBlurFilter;
import app.filter.blur.CameraRenderer;
import app.filter.blur.MultiPassFilterGroup;
import app.filter.blur.OpacityFilter;
import app.filter.blur.ShaderFilter;
import app.filter.blur.SharpenFilter;
import app.filter.blur.util.TextureCoords;

/**
 * The renderer side of the edit tools: GLRenderer on a 1080x1080 surface (the editor's square
 * preview) fed frames under Robolectric's fake GLES20, with the settings the editor hands it.
 * GL drawing itself is the device's; these tests check what the renderer and its filters hold.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderFilterTest {

    /** The editor's settings as the renderer polls them (VideoAdjustor's RenderConfig). */
    static final class Settings implements RenderConfig {
        /**
         * Starts with the original look, a 1920x1080 wide clip, fit mode 0 and level 5.
         */
        int filterId = IFilterId.original;
        int width = 1920;
        int height = 1080;
        int fit = 0;
        boolean blur;
        float level = 5f;

        @Override public int getFilterId() { return filterId; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public int getVideoRotation() { return 0; }
        @Override public int getFitMode() { return fit; }
        /**
         * Only mode 1 has a level; any other mode gets −1.
         */
        @Override public float getLevel(int mode) { return mode == 1 ? level : -1f; }
        /**
         * The renderer's isMirrored flag is what turns blur on in these tests.
         */
        @Override public boolean isMirrored() { return blur; }
    }

    /** Keeps Robolectric's GLES20 fakes and records the clear colour and a new texture's pixels. */
    @Implements(GLES20.class)
    public static class ClearColorShadow extends ShadowGLES20 {
        /**
         * Static so tests can read the values after the renderer's calls; each call replaces the
         * previous record.
         */
        static float[] clearColor;
        static int[] texture;

        @Implementation
        protected static void glClearColor(float red, float green, float blue, float alpha) {
            clearColor = new float[]{red, green, blue, alpha};
        }

        @Implementation
        protected static void glTexImage2D(int target, int level, int internalFormat, int width,
                                           int height, int border, int format, int type, Buffer pixels) {
            if (pixels instanceof IntBuffer) {
                // Only IntBuffer uploads are kept, and the array is cloned so later writes to the
                // buffer do not change the record.
                texture = ((IntBuffer) pixels).array().clone();
            }
        }
    }

    private final Settings settings = new Settings();
    private GLRenderer renderer;

    @Before
    public void openSurface() {
        renderer = new GLRenderer(RuntimeEnvironment.getApplication());
        // The editor sets black; a colour no GL pass uses keeps the clear-colour checks telling.
        renderer.setClearColor(0.1f, 0.2f, 0.3f, 1f);
        // The config is set before onSurfaceCreated, and the surface is sized before any frame, in
        // the order the GL thread would call them.
        renderer.setConfig(settings);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1080);
    }

    /** A decoded frame arrives and the GL thread draws it. */
    private void frame() {
        // Settings changed before this call show up in the renderer's fields once the draw has
        // run.
        renderer.onFrameAvailable(null);
        renderer.onDrawFrame(null);
    }

    @Test
    public void newFilterIdMakesItsFilterAndReleasesTheOldOne() throws Exception {
        frame();
        // Read through field(), which also searches superclasses.
        VideoFilter original = field(renderer, "filterInstance");
        Object originalLook = field(original, "lookFilter");
        // Compared by reference: the config field must hold the IDENTITY object itself.
        assertSame("id 1 draws with the identity look", field(originalLook, "IDENTITY"),
                field(originalLook, "config"));
        frame();
        assertSame("the same id keeps its filter", original, field(renderer, "filterInstance"));

        settings.filterId = IFilterId.classic;
        frame();
        VideoFilter classic = field(renderer, "filterInstance");
        assertNotSame(original, classic);
        // After the switch the old filter is no longer initialized and its look filter is dropped,
        // while the new filter is initialized.
        assertFalse("old filter released", (Boolean) field(original, "initialized"));
        assertNull(field(original, "lookFilter"));
        assertTrue((Boolean) field(classic, "initialized"));
        FilterConfig look = field(field(classic, "lookFilter"), "config");
        assertEquals(IFilterId.classic, look.getFilterId());
        assertEquals("the renderer's -1 level means full strength", 1f, look.getStrength(), 0f);
    }

    @Test
    public void blurHandsTheFrameToTheMultiPassGroupWithTheChosenLevel() throws Exception {
        // The level is set while blur is still off, to show it has no effect until blur is on.
        settings.level = 10f;
        frame();
        VideoFilter filter = field(renderer, "filterInstance");
        assertNull("blur off: no blur group", field(filter, "blurGroup"));

        settings.blur = true;
        frame();
        // The group appears only once a frame has been drawn with blur on.
        MultiPassFilterGroup group = field(filter, "blurGroup");
        List<ShaderFilter> passes = group.getMergedFilters();
        // Five passes; only the first, second and last are checked by type.
        assertEquals(5, passes.size());
        assertTrue(passes.get(0) instanceof BrighterBlurFilter);
        assertTrue(passes.get(1) instanceof SharpenFilter);
        assertTrue(passes.get(4) instanceof OpacityFilter);
        BrighterBlurFilter blur = (BrighterBlurFilter) passes.get(0);
        assertTrue("the blur pass drew this frame", ((List<?>) field(blur, "runOnDraw")).isEmpty());
        float reachAt10 = reach(blur);
        assertTrue(reachAt10 > 0f);

        settings.level = 20f;
        frame();
        // Reach is 6 × level / width, so level 20 gives exactly twice the reach of level 10.
        assertEquals("twice the level, twice the reach", 2 * reachAt10, reach(blur), 1e-6f);
        settings.level = 0f;
        frame();
        assertEquals("level 0: no blur", 0f, reach(blur), 0f);

        settings.blur = false;
        settings.level = 10f;
        frame();
        // With blur off the group is kept but its blur level is 0, and the renderer keeps the same
        // filter instance.
        assertEquals("blur off: the level is not applied", 0f, reach(blur), 0f);
        assertSame(filter, field(renderer, "filterInstance"));
    }

    /** How far the blur taps reach, as a fraction of the texture width (taps at up to 6 steps). */
    private static float reach(BrighterBlurFilter blur) throws Exception {
        // The field names must match BrighterBlurFilter's, or field() throws NoSuchFieldException;
        // for example, level 10 over a width of 1000 gives 6 × 10 / 1000 = 0.06.
        float level = field(blur, "blurLevel");
        float width = field(blur, "width");
        return 6f * level / width;
    }

    @Test
    public void eachFilterIdGivesItsOwnLookAndOneIsTheOriginal() throws Exception {
        // The identity look: a unit colour matrix, no offset, gamma 1, no tints, contrast 1, no
        // fade and no vignette.
        String identity = look(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1},
                new float[4], new float[]{1, 1, 1}, new float[3], new float[3], 1f, 0f, 0f);
        Set<String> looks = new HashSet<String>();
        looks.add(identity);
        int count = 0;
        // Every public field of IFilterId is taken as a filter id; getInt(null) requires each to
        // be a static int.
        for (Field id : IFilterId.class.getFields()) {
            int value = id.getInt(null);
            FilterConfig config = FilterConfigFactory.create(RuntimeEnvironment.getApplication(),
                    value, 1080, 1080, -1f, false, false);
            assertEquals(value, config.getFilterId());
            assertEquals(1f, config.getStrength(), 0f);
            if (value == IFilterId.original) {
                assertEquals(identity, look(config));
            } else {
                // HashSet.add returns false for a repeat, so two ids with the same look fail here.
                assertTrue(id.getName() + " has a look of its own", looks.add(look(config)));
            }
            count++;
        }
        // Twenty ids in all, the original included.
        assertEquals(20, count);
        // An id outside the table falls back to the identity look.
        assertEquals("unknown id", identity, look(FilterConfigFactory.create(
                RuntimeEnvironment.getApplication(), 99, 1080, 1080, -1f, false, false)));
    }

    private static String look(FilterConfig c) {
        return look(c.getColorMatrix(), c.getColorOffset(), c.getGamma(), c.getShadowTint(),
                c.getHighlightTint(), c.getContrast(), c.getFade(), c.getVignette());
    }

    private static String look(float[] matrix, float[] offset, float[] gamma, float[] shadows,
                               float[] highlights, float contrast, float fade, float vignette) {
        // Joins every parameter into one string so looks compare and hash as a whole; the slashes
        // keep the three scalars apart.
        return Arrays.toString(matrix) + Arrays.toString(offset) + Arrays.toString(gamma)
                + Arrays.toString(shadows) + Arrays.toString(highlights) + contrast + "/" + fade
                + "/" + vignette;
    }

    @Test
    @Config(shadows = ClearColorShadow.class)
    public void fitModesPlaceAWideClipOnTheSquareView() throws Exception {
        // Original (0): whole frame, letterboxed on the editor's colour.
        frame();
        // A 1920x1080 clip on a square view fits at full width, with height 1080 / 1920 = 0.5625.
        assertQuad(1f, 0.5625f);
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.3f, 1f}, ClearColorShadow.clearColor, 0f);
        // Texture coordinates stay the default full-frame ones.
        assertArrayEquals(TextureCoords.DEFAULT, values(field(renderer, "textureBuffer")), 0f);
        // Fit (2): same quad, white bars.
        settings.fit = 2;
        frame();
        assertQuad(1f, 0.5625f);
        assertArrayEquals(new float[]{1f, 1f, 1f, 1f}, ClearColorShadow.clearColor, 0f);
        // Full (1): covers the view, the sides are cropped.
        settings.fit = 1;
        frame();
        // Full fills the height, so the width is 1920 / 1080 ≈ 1.78 and the quad runs past both
        // sides.
        assertQuad(1920f / 1080f, 1f);
        // Blur on shrinks a covering quad by 1/8 so the blurred background shows around it.
        settings.blur = true;
        frame();
        // 7/8 of each: 1.78 × 0.875 ≈ 1.56 wide and 0.875 high.
        assertQuad(1920f / 1080f * 7 / 8, 0.875f);
        settings.blur = false;
        frame();
        assertQuad(1920f / 1080f, 1f);
        // A portrait clip swaps the axes.
        settings.width = 1080;
        settings.height = 1920;
        frame();
        // Portrait in Full: width 1, height 1920 / 1080 ≈ 1.78.
        assertQuad(1f, 1920f / 1080f);
        settings.fit = 0;
        frame();
        // Portrait in Original: height 1, width 1080 / 1920 = 0.5625.
        assertQuad(0.5625f, 1f);
    }

    @Test
    @Config(shadows = ClearColorShadow.class)
    public void cameraPreviewFramesAreDecodedFromNv21ForTheUpload() {
        CameraRenderer cameraRenderer = new CameraRenderer(new ShaderFilter());
        cameraRenderer.onSurfaceCreated(null, null);
        // The surface matches the 4x2 preview size set below.
        cameraRenderer.onSurfaceChanged(null, 4, 2);
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(4, 2);
        camera.setParameters(parameters);
        // The renderer gets preview frames through the with-buffer callback.
        camera.setPreviewCallbackWithBuffer(cameraRenderer);
        // A 4x2 frame: red on the left 2x2 block, blue on the right (BT.601 video range).
        byte[] nv21 = {81, 81, 41, 41, 81, 81, 41, 41, (byte) 240, 90, 110, (byte) 240};
        // Robolectric hands this array to the callback as one preview frame.
        shadowOf(camera).invokePreviewCallback(nv21);
        // The upload happens in the draw, which is when the shadow records glTexImage2D.
        cameraRenderer.onDrawFrame(null);
        // Bytes R, G, B, A in a little-endian int.
        int red = 0xff0000ff;
        int blue = 0xffff0000;
        assertArrayEquals(new int[]{red, red, blue, blue, red, red, blue, blue}, ClearColorShadow.texture);
        // The same array object is handed back to the camera as a callback buffer.
        assertSame("the buffer goes back to the camera", nv21, shadowOf(camera).getAddedCallbackBuffers().get(0));
    }

    private void assertQuad(float x, float y) throws Exception {
        // Four corners in the order bottom-left, bottom-right, top-left, top-right, each scaled by
        // x and y; the 1e-4 tolerance allows for float division.
        assertArrayEquals(new float[]{-x, -y, x, -y, -x, y, x, y},
                values(field(renderer, "cubeBuffer")), 1e-4f);
    }

    private static float[] values(FloatBuffer buffer) {
        // Eight floats, four x,y pairs, read with absolute get so the buffer's position is left as
        // it was.
        float[] out = new float[8];
        for (int i = 0; i < out.length; i++) {
            out[i] = buffer.get(i);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // Walks up from the runtime class so fields declared in a superclass are found; the first
        // match wins, so a field in a subclass hides one of the same name above it.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                // The cast is unchecked, so a wrong target type fails in the caller with a
                // ClassCastException.
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Thrown only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }
}
