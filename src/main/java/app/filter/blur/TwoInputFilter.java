package app.filter.blur;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.filter.blur.util.TextureCoords;

/**
 * A filter with a second input texture: the fragment shader samples inputImageTexture (unit 0,
 * the texture given to onDraw) at textureCoordinate and inputImageTexture2 (unit 3, set with
 * setSecondTexture) at textureCoordinate2. The second coordinates come from setRotation and span
 * the whole second texture.
 */
public class TwoInputFilter extends ShaderFilter {
    public static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "}";

    private int filterSecondTextureCoordinateAttribute;
    private int filterInputTextureUniform2;
    private int filterSourceTexture2 = NO_TEXTURE;
    private final FloatBuffer texture2CoordinatesBuffer;

    public TwoInputFilter(final String fragmentShader) {
        super(VERTEX_SHADER, fragmentShader);
        texture2CoordinatesBuffer = ByteBuffer.allocateDirect(TextureCoords.DEFAULT.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit() {
        super.onInit();
        filterSecondTextureCoordinateAttribute = GLES20.glGetAttribLocation(getProgram(),
                "inputTextureCoordinate2");
        filterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
    }

    /**
     * The texture sampled as inputImageTexture2; it is owned by the caller. NO_TEXTURE (the
     * default) binds nothing, so unit 3 keeps whatever is bound there.
     */
    public void setSecondTexture(final int textureId) {
        filterSourceTexture2 = textureId;
    }

    /**
     * Refills the second input's texture coordinates; the buffer is reused, so calling this on
     * every frame allocates nothing.
     */
    public void setRotation(final Rotation rotation, final boolean flipHorizontal,
                            final boolean flipVertical) {
        float[] coords = TextureCoords.forRotation(rotation, flipHorizontal, flipVertical);
        synchronized (texture2CoordinatesBuffer) {
            texture2CoordinatesBuffer.clear();
            texture2CoordinatesBuffer.put(coords).position(0);
        }
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer,
                       final FloatBuffer textureBuffer, final boolean flag) {
        super.onDraw(textureId, cubeBuffer, textureBuffer, flag);
        // The array points at this filter's own buffer, so it must not stay enabled for later
        // programs.
        GLES20.glDisableVertexAttribArray(filterSecondTextureCoordinateAttribute);
    }

    @Override
    protected void onDrawArraysPre() {
        synchronized (texture2CoordinatesBuffer) {
            texture2CoordinatesBuffer.position(0);
            GLES20.glVertexAttribPointer(filterSecondTextureCoordinateAttribute, 2,
                    GLES20.GL_FLOAT, false, 0, texture2CoordinatesBuffer);
        }
        GLES20.glEnableVertexAttribArray(filterSecondTextureCoordinateAttribute);
        if (filterSourceTexture2 != NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture2);
            GLES20.glUniform1i(filterInputTextureUniform2, 3);
            // Later binds in onDraw (the unbind after drawing) act on unit 0 again.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }
}
