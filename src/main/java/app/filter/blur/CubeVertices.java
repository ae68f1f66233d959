package app.filter.blur;

import android.hardware.Camera;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * The full-screen quad and small texture helpers shared by the filters.
 */
public class CubeVertices {

    /**
     * Full-screen quad as x,y pairs for a triangle strip: bottom-left, bottom-right, top-left,
     * top-right.
     */
    public static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    private CubeVertices() {
    }

    /**
     * Copies the coordinates of the buffer (from index 0 up to its limit) into a new array. The
     * buffer's position is not moved.
     */
    public static float[] toArray(FloatBuffer buffer) {
        float[] coords = new float[buffer.limit()];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = buffer.get(i);
        }
        return coords;
    }

    /**
     * Uploads RGBA pixels of size.width x size.height. With usedTexId == -1 a new texture is made
     * (linear filtering, clamped edges), otherwise the existing one is overwritten in place.
     * Returns the texture id. Must run on the GL thread.
     */
    public static int loadTexture(final IntBuffer data, final Camera.Size size, final int usedTexId) {
        int[] textures = new int[1];
        data.position(0);
        if (usedTexId == -1) {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, size.width, size.height,
                    0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, usedTexId);
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, size.width, size.height,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
            textures[0] = usedTexId;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }
}
