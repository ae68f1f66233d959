package com.quaretix.video.player;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.quaretix.video.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.filter.blur.CubeVertices;
import app.filter.blur.ShaderFilter;
import app.filter.blur.util.TextureCoords;

/**
 * Draws the external (OES) texture a SurfaceTexture feeds, either straight into the current
 * framebuffer or into a GL_TEXTURE_2D through a framebuffer object. The texture written by
 * renderToTexture holds the frame upside down (top row at t = 0), the layout the filters draw
 * with TextureCoords' NORMAL table. Must run on the GL thread.
 */
public class TextureDrawer {

  private static final String TAG = "TextureDrawer";

  private static final String VERTEX_SHADER =
      "uniform mat4 uSTMatrix;\n" +
      "attribute vec4 aPosition;\n" +
      "attribute vec4 aTextureCoord;\n" +
      "varying vec2 vTextureCoord;\n" +
      "void main() {\n" +
      "  gl_Position = aPosition;\n" +
      "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
      "}\n";

  private static final String FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\n" +
      "precision mediump float;\n" +
      "varying vec2 vTextureCoord;\n" +
      "uniform samplerExternalOES sTexture;\n" +
      "void main() {\n" +
      "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
      "}\n";

  // Upright texture coordinates of the four CubeVertices.CUBE vertices (origin bottom-left); the
  // framebuffer texture is drawn with TextureCoords.DEFAULT, the same flipped vertically.
  private static final float[] UPRIGHT = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

  private int program = 0;
  private int positionHandle = -1;
  private int textureCoordHandle = -1;
  private int stMatrixHandle = -1;
  private int textureHandle = -1;

  private int[] framebuffer = null;
  private int[] frameTexture = null;
  private int frameWidth = 0;
  private int frameHeight = 0;

  private final FloatBuffer vertexBuffer;
  private final FloatBuffer textureBuffer;

  public TextureDrawer() {
    vertexBuffer = ByteBuffer.allocateDirect(CubeVertices.CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    vertexBuffer.put(CubeVertices.CUBE).position(0);
    textureBuffer = ByteBuffer.allocateDirect(UPRIGHT.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
  }

  public void init() {
    program = ShaderFilter.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
    positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
    textureCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
    stMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");
    textureHandle = GLES20.glGetUniformLocation(program, "sTexture");
  }

  public void release() {
    releaseFramebuffer();
    if (program != 0) {
      GLES20.glDeleteProgram(program);
      program = 0;
    }
  }

  /**
   * Draws the OES texture, turned clockwise by rotationDegrees, into a width x height 2D texture
   * and returns that texture's name. Framebuffer 0 is bound again afterwards and the viewport is
   * left at width x height.
   */
  public int renderToTexture(int oesTexture, int width, int height, float[] stMatrix, int rotationDegrees) {
    if (width <= 0 || height <= 0) return -1;
    prepareFramebuffer(width, height);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
    GLES20.glViewport(0, 0, width, height);
    GLES20.glClearColor(0f, 0f, 0f, 1f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    drawOes(oesTexture, stMatrix, rotate(TextureCoords.DEFAULT, rotationDegrees));
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    return frameTexture[0];
  }

  /**
   * Draws the OES texture upright into the current framebuffer.
   */
  public void draw(int oesTexture, float[] stMatrix) {
    drawOes(oesTexture, stMatrix, UPRIGHT);
  }

  private void drawOes(int oesTexture, float[] stMatrix, float[] textureCoords) {
    if (program == 0 || oesTexture == -1) return;
    GLES20.glUseProgram(program);

    vertexBuffer.position(0);
    GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
    GLES20.glEnableVertexAttribArray(positionHandle);

    textureBuffer.clear();
    textureBuffer.put(textureCoords).position(0);
    GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
    GLES20.glEnableVertexAttribArray(textureCoordHandle);

    GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
    GLES20.glUniform1i(textureHandle, 0);

    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

    GLES20.glDisableVertexAttribArray(positionHandle);
    GLES20.glDisableVertexAttribArray(textureCoordHandle);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    GLES20.glUseProgram(0);
  }

  /**
   * Maps each output coordinate (u, v) to the source coordinate shown there when the source is
   * turned clockwise by degrees: 90 -> (1 - v, u), 180 -> (1 - u, 1 - v), 270 -> (v, 1 - u).
   */
  private static float[] rotate(float[] coords, int degrees) {
    int d = ((degrees % 360) + 360) % 360;
    if (d == 0) return coords;
    float[] out = new float[coords.length];
    for (int i = 0; i < coords.length; i += 2) {
      float u = coords[i];
      float v = coords[i + 1];
      if (d == 90) {
        out[i] = 1f - v;
        out[i + 1] = u;
      } else if (d == 180) {
        out[i] = 1f - u;
        out[i + 1] = 1f - v;
      } else if (d == 270) {
        out[i] = v;
        out[i + 1] = 1f - u;
      } else {
        out[i] = u;
        out[i + 1] = v;
      }
    }
    return out;
  }

  private void prepareFramebuffer(int width, int height) {
    if (framebuffer != null && width == frameWidth && height == frameHeight) return;
    releaseFramebuffer();
    frameTexture = new int[1];
    GLES20.glGenTextures(1, frameTexture, 0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

    framebuffer = new int[1];
    GLES20.glGenFramebuffers(1, framebuffer, 0);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
        GLES20.GL_TEXTURE_2D, frameTexture[0], 0);
    int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
    if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
      Logger.log(TAG, "framebuffer incomplete: " + status);
    }
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    frameWidth = width;
    frameHeight = height;
  }

  private void releaseFramebuffer() {
    if (frameTexture != null) {
      GLES20.glDeleteTextures(1, frameTexture, 0);
      frameTexture = null;
    }
    if (framebuffer != null) {
      GLES20.glDeleteFramebuffers(1, framebuffer, 0);
      framebuffer = null;
    }
    frameWidth = 0;
    frameHeight = 0;
  }
}
