package com.quaretix.effect.filter;

import android.opengl.GLES20;
import android.util.Log;

import com.quaretix.effect.config.FilterConfig;
import com.quaretix.filter.config.IFilterId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.filter.blur.BrighterBlurFilter;
import app.filter.blur.CubeVertices;
import app.filter.blur.MultiPassFilterGroup;
import app.filter.blur.Rotation;
import app.filter.blur.ShaderFilter;
import app.filter.blur.TwoInputFilter;
import app.filter.blur.util.TextureCoords;

/**
 * Draws the video frame for the renderer; every call comes from the GL thread.
 *
 * The frame goes onto the renderer's quad through the colour look of the FilterConfig (the
 * identity when none is set). With the blur on ("mirrored"), the whole surface is first filled
 * with the same frame scaled to cover it, with the same look, and blurred by the project's
 * MultiPassFilterGroup; the blur level (0..20) sets how far that blur reaches.
 */
public class VideoFilter {
    private static final String TAG = "VideoFilter";

    /** Highest blur level the editor sends. */
    static final float MAX_LEVEL = 20f;
    /** Reach of the blur at MAX_LEVEL, as a fraction of the surface width. */
    static final float MAX_RADIUS = 0.1f;
    /** The reduced copies of the background never get smaller than this many pixels a side. */
    private static final int MIN_TARGET_SIZE = 16;
    private static final int VIGNETTE_SIZE = 64;

    private FilterConfig config;
    private LookFilter lookFilter;
    private ShaderFilter copyFilter;

    private MultiPassFilterGroup blurGroup;
    private BrighterBlurFilter blurPass;
    private int groupWidth;
    private int groupHeight;
    /** The cover copy of the frame, then its halvings; the last one feeds the blur group. */
    private Target[] pyramid;
    private int pyramidDepth;
    private int pyramidWidth;
    private int pyramidHeight;
    private int vignetteTexture = ShaderFilter.NO_TEXTURE;

    private boolean initialized;
    private boolean mirrored;
    private int width;
    private int height;
    private float level;
    private boolean levelChanged = true;

    private final FloatBuffer quadBuffer;
    private final FloatBuffer coverBuffer;
    /** Reads a framebuffer texture in the order it was written. */
    private final FloatBuffer framebufferTextureBuffer;
    private final FloatBuffer defaultTextureBuffer;
    private final float[] cover = new float[8];

    public VideoFilter() {
        quadBuffer = floatBuffer(CubeVertices.CUBE);
        coverBuffer = floatBuffer(CubeVertices.CUBE);
        framebufferTextureBuffer = floatBuffer(TextureCoords.forRotation(Rotation.NORMAL, false, true));
        defaultTextureBuffer = floatBuffer(TextureCoords.DEFAULT);
    }

    /** The look to apply; null (or never calling this) keeps the frame's own colours. */
    public void setConfig(FilterConfig config) {
        this.config = config;
        if (lookFilter != null) {
            lookFilter.setConfig(config);
        }
    }

    /** Builds the GL programs. */
    public void init() {
        lookFilter = new LookFilter();
        lookFilter.setConfig(config);
        lookFilter.init();
        copyFilter = new ShaderFilter();
        copyFilter.init();
        initialized = true;
    }

    /**
     * Turns the blurred background on or off. The GL objects it needs are made on the next draw
     * and kept until release.
     */
    public void setMirrored(boolean mirrored, int surfaceWidth, int surfaceHeight) {
        this.mirrored = mirrored;
        if (surfaceWidth > 0 && surfaceHeight > 0) {
            width = surfaceWidth;
            height = surfaceHeight;
        }
    }

    /** Size of the surface drawn to; the viewport is left at this size after a draw. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Blur level from 0 (the cover copy without blur) to 20; values outside are clamped. */
    public void setBlurLevel(float level) {
        float clamped = Math.max(0f, Math.min(MAX_LEVEL, level));
        if (clamped != this.level) {
            this.level = clamped;
            levelChanged = true;
        }
    }

    /**
     * Draws texture2D (a GL_TEXTURE_2D) on the quad cube with the texture coordinates texCoords;
     * with the blur on, the blurred background is drawn first over the whole surface. Does
     * nothing before init or while the texture is -1 (no frame yet). The timestamp and the flag
     * are not used.
     */
    public void draw(int texture2D, FloatBuffer cube, FloatBuffer texCoords, long timestamp,
                     boolean flag) {
        if (!initialized || texture2D == ShaderFilter.NO_TEXTURE) {
            return;
        }
        if (mirrored && width > 0 && height > 0) {
            drawBackground(texture2D, cube, texCoords);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, width, height);
        }
        lookFilter.onDraw(texture2D, cube, texCoords, false);
    }

    /** Deletes every GL object this filter made. */
    public void release() {
        initialized = false;
        if (lookFilter != null) {
            lookFilter.destroy();
            lookFilter = null;
        }
        if (copyFilter != null) {
            copyFilter.destroy();
            copyFilter = null;
        }
        if (blurGroup != null) {
            blurGroup.destroy();
            blurGroup = null;
            blurPass = null;
        }
        destroyPyramid();
        if (vignetteTexture != ShaderFilter.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{vignetteTexture}, 0);
            vignetteTexture = ShaderFilter.NO_TEXTURE;
        }
    }

    private void drawBackground(int texture, FloatBuffer cube, FloatBuffer texCoords) {
        prepareBlurGroup();
        int depth = pyramidDepth();
        if (pyramid == null || depth != pyramidDepth || width != pyramidWidth
                || height != pyramidHeight) {
            buildPyramid(depth);
        }
        if (levelChanged) {
            applyLevel();
        }

        // The frame, with its look, scaled to cover the first target.
        fillCover(cube);
        Target first = pyramid[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, first.framebuffer);
        GLES20.glViewport(0, 0, first.width, first.height);
        lookFilter.onDraw(texture, coverBuffer, texCoords, false);
        // Each halving samples between four texels, so it averages them.
        for (int i = 1; i < pyramid.length; i++) {
            Target target = pyramid[i];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.framebuffer);
            GLES20.glViewport(0, 0, target.width, target.height);
            copyFilter.onDraw(pyramid[i - 1].texture, quadBuffer, framebufferTextureBuffer, false);
        }

        // The group draws all its passes at the surface size and its last pass into framebuffer
        // 0. Three of its passes read with TextureCoords.DEFAULT, each turning the picture upside
        // down; its last pass uses the coordinates given here, and DEFAULT turns it back.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, width, height);
        blurGroup.onDraw(pyramid[pyramid.length - 1].texture, quadBuffer, defaultTextureBuffer,
                false);
    }

    private void prepareBlurGroup() {
        if (blurGroup == null) {
            blurGroup = new MultiPassFilterGroup(width, height);
            blurGroup.init();
            for (ShaderFilter filter : blurGroup.getMergedFilters()) {
                if (filter instanceof BrighterBlurFilter) {
                    blurPass = (BrighterBlurFilter) filter;
                } else if (filter instanceof TwoInputFilter) {
                    ((TwoInputFilter) filter).setSecondTexture(vignetteTexture());
                }
            }
            groupWidth = 0;
            groupHeight = 0;
        }
        if (groupWidth != width || groupHeight != height) {
            blurGroup.onOutputSizeChanged(width, height);
            groupWidth = width;
            groupHeight = height;
            levelChanged = true;
        }
    }

    /**
     * Sets the reach of the blur pass. Its taps sit at 0, ±2, ±4, ±6 steps of blurLevel/width
     * (blurLevel/height across), so a blurLevel of 1 and a width of 6/radius reach radius of the
     * texture; the height is chosen so the reach is the same number of pixels both ways.
     */
    private void applyLevel() {
        if (level <= 0f) {
            blurPass.setBlurLevel(0f);
            blurPass.setSize(width, height);
        } else {
            float radius = MAX_RADIUS * level / MAX_LEVEL;
            blurPass.setBlurLevel(1f);
            blurPass.setSize(6f / radius, 6f * height / (radius * width));
        }
        levelChanged = false;
    }

    /**
     * How many times the cover copy is halved before the blur. The blur's taps lie radius/3
     * apart; halving until they are about two texels apart lets the spread-out taps still meet
     * every part of the picture, while the halvings average away the fine detail in between.
     */
    private int pyramidDepth() {
        if (level <= 0f) {
            return 0;
        }
        float radius = MAX_RADIUS * level / MAX_LEVEL;
        int depth = (int) Math.floor(Math.log(radius * width / 6.0) / Math.log(2.0));
        if (depth < 0) {
            depth = 0;
        }
        while (depth > 0 && (Math.min(width, height) >> depth) < MIN_TARGET_SIZE) {
            depth--;
        }
        return depth;
    }

    private void buildPyramid(int depth) {
        destroyPyramid();
        int count = Math.max(1, depth);
        pyramid = new Target[count];
        for (int i = 0; i < count; i++) {
            int shift = depth == 0 ? 0 : i + 1;
            pyramid[i] = Target.create(Math.max(1, width >> shift), Math.max(1, height >> shift));
        }
        pyramidDepth = depth;
        pyramidWidth = width;
        pyramidHeight = height;
    }

    private void destroyPyramid() {
        if (pyramid != null) {
            for (Target target : pyramid) {
                target.destroy();
            }
            pyramid = null;
        }
    }

    /** The given quad scaled about the centre until it just covers the surface. */
    private void fillCover(FloatBuffer cube) {
        float extentX = 0f;
        float extentY = 0f;
        for (int i = 0; i < cover.length; i += 2) {
            extentX = Math.max(extentX, Math.abs(cube.get(i)));
            extentY = Math.max(extentY, Math.abs(cube.get(i + 1)));
        }
        float extent = Math.min(extentX, extentY);
        for (int i = 0; i < cover.length; i++) {
            cover[i] = extent > 0f ? cube.get(i) / extent : CubeVertices.CUBE[i];
        }
        coverBuffer.clear();
        coverBuffer.put(cover).position(0);
    }

    /**
     * Second input of the group's opacity pass, which adds (input2 * 2 - 1) to the picture: mid
     * grey changes nothing and darker grey darkens. The overlay art the original blended there is
     * missing, so this is made here: mid grey in the middle, falling off softly towards the
     * corners, which darkens the edges of the background a little.
     */
    private int vignetteTexture() {
        if (vignetteTexture == ShaderFilter.NO_TEXTURE) {
            ByteBuffer pixels = ByteBuffer.allocateDirect(VIGNETTE_SIZE * VIGNETTE_SIZE * 4)
                    .order(ByteOrder.nativeOrder());
            for (int y = 0; y < VIGNETTE_SIZE; y++) {
                for (int x = 0; x < VIGNETTE_SIZE; x++) {
                    float dx = (x + 0.5f) / VIGNETTE_SIZE - 0.5f;
                    float dy = (y + 0.5f) / VIGNETTE_SIZE - 0.5f;
                    float distance = (float) Math.sqrt(dx * dx + dy * dy);
                    float value = 0.5f - 0.08f * smoothstep(0.3f, 0.72f, distance);
                    byte grey = (byte) Math.round(value * 255f);
                    pixels.put(grey).put(grey).put(grey).put((byte) 255);
                }
            }
            pixels.position(0);
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            setTextureParameters();
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, VIGNETTE_SIZE, VIGNETTE_SIZE,
                    0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            vignetteTexture = textures[0];
        }
        return vignetteTexture;
    }

    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Math.max(0f, Math.min(1f, (x - edge0) / (edge1 - edge0)));
        return t * t * (3f - 2f * t);
    }

    private static void setTextureParameters() {
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /** A texture with a framebuffer drawing into it. */
    private static final class Target {
        final int framebuffer;
        final int texture;
        final int width;
        final int height;

        private Target(int framebuffer, int texture, int width, int height) {
            this.framebuffer = framebuffer;
            this.texture = texture;
            this.width = width;
            this.height = height;
        }

        static Target create(int width, int height) {
            int[] framebuffers = new int[1];
            int[] textures = new int[1];
            GLES20.glGenFramebuffers(1, framebuffers, 0);
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            setTextureParameters();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textures[0], 0);
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                Log.w(TAG, "framebuffer " + width + "x" + height + " incomplete: " + status);
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            return new Target(framebuffers[0], textures[0], width, height);
        }

        void destroy() {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
    }

    /**
     * Applies a FilterConfig per pixel: colour matrix and offset, per-channel gamma curve,
     * contrast, split toning, faded blacks, vignette, then a mix with the source by strength.
     */
    private static final class LookFilter extends ShaderFilter {
        private static final String LOOK_FRAGMENT_SHADER = "" +
                "precision mediump float;\n" +
                "\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform mat4 colorMatrix;\n" +
                "uniform vec4 colorOffset;\n" +
                "uniform vec3 gamma;\n" +
                "uniform float contrast;\n" +
                "uniform vec3 shadowTint;\n" +
                "uniform vec3 highlightTint;\n" +
                "uniform float fade;\n" +
                "uniform float vignette;\n" +
                "uniform float strength;\n" +
                "\n" +
                "const vec3 luminanceWeight = vec3(0.2126, 0.7152, 0.0722);\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 source = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    vec3 color = clamp((colorMatrix * source).rgb + colorOffset.rgb, 0.0, 1.0);\n" +
                "    color = pow(max(color, vec3(0.0001)), gamma);\n" +
                "    color = clamp((color - 0.5) * contrast + 0.5, 0.0, 1.0);\n" +
                "    float luminance = dot(color, luminanceWeight);\n" +
                "    color += shadowTint * (1.0 - smoothstep(0.0, 0.5, luminance))\n" +
                "            + highlightTint * smoothstep(0.5, 1.0, luminance);\n" +
                "    color = fade + clamp(color, 0.0, 1.0) * (1.0 - fade);\n" +
                "    float distanceFromCenter = distance(textureCoordinate, vec2(0.5));\n" +
                "    color *= 1.0 - vignette * smoothstep(0.3, 0.75, distanceFromCenter);\n" +
                "    gl_FragColor = vec4(mix(source.rgb, color, strength), source.a);\n" +
                "}";

        private static final FilterConfig IDENTITY = new FilterConfig(IFilterId.original);

        private FilterConfig config = IDENTITY;
        private int colorMatrixLocation;
        private int colorOffsetLocation;
        private int gammaLocation;
        private int contrastLocation;
        private int shadowTintLocation;
        private int highlightTintLocation;
        private int fadeLocation;
        private int vignetteLocation;
        private int strengthLocation;

        LookFilter() {
            super(NO_FILTER_VERTEX_SHADER, LOOK_FRAGMENT_SHADER);
        }

        void setConfig(FilterConfig config) {
            this.config = config != null ? config : IDENTITY;
        }

        @Override
        public void onInit() {
            super.onInit();
            int program = getProgram();
            colorMatrixLocation = GLES20.glGetUniformLocation(program, "colorMatrix");
            colorOffsetLocation = GLES20.glGetUniformLocation(program, "colorOffset");
            gammaLocation = GLES20.glGetUniformLocation(program, "gamma");
            contrastLocation = GLES20.glGetUniformLocation(program, "contrast");
            shadowTintLocation = GLES20.glGetUniformLocation(program, "shadowTint");
            highlightTintLocation = GLES20.glGetUniformLocation(program, "highlightTint");
            fadeLocation = GLES20.glGetUniformLocation(program, "fade");
            vignetteLocation = GLES20.glGetUniformLocation(program, "vignette");
            strengthLocation = GLES20.glGetUniformLocation(program, "strength");
        }

        /** The config may change between frames, so it is uploaded on every draw. */
        @Override
        protected void onDrawArraysPre() {
            FilterConfig look = config;
            GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, look.getColorMatrix(), 0);
            GLES20.glUniform4fv(colorOffsetLocation, 1, look.getColorOffset(), 0);
            GLES20.glUniform3fv(gammaLocation, 1, look.getGamma(), 0);
            GLES20.glUniform1f(contrastLocation, look.getContrast());
            GLES20.glUniform3fv(shadowTintLocation, 1, look.getShadowTint(), 0);
            GLES20.glUniform3fv(highlightTintLocation, 1, look.getHighlightTint(), 0);
            GLES20.glUniform1f(fadeLocation, look.getFade());
            GLES20.glUniform1f(vignetteLocation, look.getVignette());
            GLES20.glUniform1f(strengthLocation, look.getStrength());
        }
    }
}
