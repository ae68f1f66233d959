package app.filter.blur;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import app.filter.blur.util.TextureCoords;

/**
 * Holds several filters to be run one after another; subclasses draw them. Groups nested in the
 * list are expanded into their leaves (mergedFilters), and the group's own init, size change and
 * destroy reach every filter.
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
     * Passes the size on to every filter and drops the framebuffers of the old size.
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
