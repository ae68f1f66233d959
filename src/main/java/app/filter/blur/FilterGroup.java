package app.filter.blur;

import android.annotation.SuppressLint;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import app.filter.blur.util.TextureCoords;

/**
 * Runs several filters one after another. Each filter but the last draws into an offscreen
 * framebuffer whose texture feeds the next one; the last draws into the framebuffer that is
 * current when onDraw is called. Groups nested in the list are expanded into their leaves
 * (mergedFilters), and the group's own init, size change and destroy reach every filter.
 */
public class FilterGroup extends ShaderFilter {

    protected List<ShaderFilter> filters;
    protected List<ShaderFilter> mergedFilters;
    protected int[] framebuffers;
    protected int[] textures;

    /** Full-screen quad. */
    protected final FloatBuffer vertexBuffer;
    /** TextureCoords.DEFAULT: flips a texture in GL's bottom-up row order. */
    protected final FloatBuffer glTextureBuffer;
    /** DEFAULT flipped vertically: draws a framebuffer texture the way it was written. */
    protected final FloatBuffer flippedTextureBuffer;

    /**
     * Strength for the passes that take one (MultiPassFilterGroup feeds it to the sharpen and the
     * opacity pass). Nothing sets it, so it stays 0: no sharpening, and the opacity pass gives
     * its full blend.
     */
    protected float intensity;

    public FilterGroup(List<ShaderFilter> filters) {
        this.filters = filters;
        if (this.filters == null) {
            this.filters = new ArrayList<ShaderFilter>();
        }
        updateMergedFilters();

        vertexBuffer = ByteBuffer.allocateDirect(CubeVertices.CUBE.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(CubeVertices.CUBE).position(0);

        glTextureBuffer = ByteBuffer.allocateDirect(TextureCoords.DEFAULT.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        glTextureBuffer.put(TextureCoords.DEFAULT).position(0);

        float[] flipTexture = TextureCoords.forRotation(Rotation.NORMAL, false, true);
        flippedTextureBuffer = ByteBuffer.allocateDirect(flipTexture.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        flippedTextureBuffer.put(flipTexture).position(0);
    }

    @Override
    public void onInit() {
        super.onInit();
        for (ShaderFilter filter : filters) {
            filter.init();
        }
    }

    @Override
    public void onDestroy() {
        destroyFramebuffers();
        for (ShaderFilter filter : filters) {
            filter.destroy();
        }
        super.onDestroy();
    }

    /**
     * Deletes the offscreen framebuffers and their textures and sets both arrays to null.
     */
    protected void destroyFramebuffers() {
        if (textures != null) {
            GLES20.glDeleteTextures(textures.length, textures, 0);
            textures = null;
        }
        if (framebuffers != null) {
            GLES20.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
            framebuffers = null;
        }
    }

    /**
     * Passes the size on to every filter and drops the framebuffers of the old size; onDraw
     * makes new ones when it first needs them. Groups used only as part of another group
     * (which draws their leaves itself) therefore never allocate any.
     */
    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        if (framebuffers != null) {
            destroyFramebuffers();
        }
        for (ShaderFilter filter : filters) {
            filter.onOutputSizeChanged(width, height);
        }
    }

    @SuppressLint("WrongCall")
    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer,
                       final FloatBuffer textureBuffer, final boolean flag) {
        runPendingOnDrawTasks();
        if (!isInitialized() || mergedFilters == null || mergedFilters.isEmpty()) {
            return;
        }
        int size = mergedFilters.size();
        if (framebuffers == null && size > 1) {
            if (outputWidth <= 0 || outputHeight <= 0) {
                return;
            }
            createFramebuffers(size - 1);
        }
        int previousTexture = textureId;
        for (int i = 0; i < size; i++) {
            ShaderFilter filter = mergedFilters.get(i);
            boolean isNotLast = i < size - 1;
            if (isNotLast) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[i]);
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
            if (i == 0) {
                // The first pass draws the caller's texture with the caller's geometry; later
                // passes copy the previous framebuffer texture over the whole target as it was
                // written, so the chain ends with the image where a single filter would put it.
                filter.onDraw(previousTexture, cubeBuffer, textureBuffer, flag);
            } else {
                filter.onDraw(previousTexture, vertexBuffer, flippedTextureBuffer, flag);
            }
            if (isNotLast) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                previousTexture = textures[i];
            }
        }
    }

    private void createFramebuffers(final int count) {
        framebuffers = new int[count];
        textures = new int[count];
        for (int i = 0; i < count; i++) {
            GLES20.glGenFramebuffers(1, framebuffers, i);
            GLES20.glGenTextures(1, textures, i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, outputWidth, outputHeight, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textures[i], 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    /** The leaves in drawing order, nested groups expanded. */
    public List<ShaderFilter> getMergedFilters() {
        return mergedFilters;
    }

    private void updateMergedFilters() {
        if (mergedFilters == null) {
            mergedFilters = new ArrayList<ShaderFilter>();
        } else {
            mergedFilters.clear();
        }
        for (ShaderFilter filter : filters) {
            if (filter instanceof FilterGroup) {
                FilterGroup group = (FilterGroup) filter;
                group.updateMergedFilters();
                mergedFilters.addAll(group.getMergedFilters());
            } else {
                mergedFilters.add(filter);
            }
        }
    }
}
