/*
 * Shows decoded video frames on a GLSurfaceView, optionally passing them through a VideoFilter.
 * onSurfaceCreated builds the TextureDrawer and the external texture whose Surface getSurface
 * hands out. onFrameAvailable flags each new frame, and onDrawFrame latches it, renders it rotated
 * into a 2D texture, pulls the current RenderConfig through syncRenderConfig, then draws. Geometry
 * in cubeBuffer and textureBuffer is recomputed when the surface size, rotation, flips or config
 * values change. setFramePending makes the next draw wait briefly for a frame just rendered into
 * the surface.
 */
package com.quaretix.video.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.Surface;

import app.filter.blur.CubeVertices;
import app.filter.blur.FilterGroup;
import app.filter.blur.Rotation;
import app.filter.blur.ShaderFilter;
import app.filter.blur.util.TextureCoords;
import com.quaretix.effect.config.FilterConfigFactory;
import com.quaretix.effect.filter.FilterFactory;
import com.quaretix.effect.filter.VideoFilter;
import com.quaretix.filter.config.IFilterId;
import com.quaretix.video.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer callbacks run on the GL thread while onFrameAvailable may arrive on another, so
 * frameAvailable, framePending and fixedSize are the state shared between them.
 */
public class GLRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
  private TextureDrawer textureDrawer = null;

  private VideoTexture videoTexture = null;
  /**
   * Volatile so the wait loop in onDrawFrame, which reads it under frameLock, sees the write that
   * onFrameAvailable makes under this.
   */
  private volatile boolean frameAvailable = false;
  /**
   * One-shot request guarded by frameLock; the next onDrawFrame clears it whether or not a frame
   * arrives.
   */
  private boolean framePending = false;
  private final Object frameLock = new Object();
  private static final long FRAME_WAIT_MS = 300;

  /**
   * 2D texture returned by renderToTexture; stays -1 until the first frame is latched, and becomes
   * -1 again when the surface size is zero.
   */
  private int textureId = -1;
  private float[] transformMatrix = new float[16];
  private long timestamp = 0L;

  private FloatBuffer cubeBuffer = null;
  private FloatBuffer textureBuffer = null;
  private FloatBuffer transformedTextureBuffer = null;
  private Rotation rotation;
  private boolean flipHorizontal;
  private boolean flipVertical;
  private boolean flipFlag = false;
  /**
   * Zero until onSurfaceChanged runs; updateGeometry does nothing while either is zero.
   */
  private int surfaceWidth = 0;
  private int surfaceHeight = 0;

  private ScaleMode scaleMode = ScaleMode.CENTER_CROP;

  private RenderConfig config = null;
  private SurfaceReadyListener listener;
  private int[] unusedIntArray1 = null;
  private int[] unusedIntArray2 = null;
  private FilterGroup filterParams = null;
  private ArrayList<ShaderFilter> pendingFilters = new ArrayList<ShaderFilter>();
  private String tag = getClass().getSimpleName();
  private Context context = null;
  private int filterId = IFilterId.original;

  private boolean mirrored = false;
  /**
   * While set, syncRenderConfig keeps the previous video size and rotation; onFrameAvailable
   * clears it, so it lasts only until the next frame.
   */
  private volatile boolean fixedSize = false;

  private float[] transformBuffer = new float[16];

  private int videoWidth = 0;
  private int videoHeight = 0;
  private int rotationDegrees = 0;

  /**
   * 1 scales to fill and crops the overflow, 2 clears to white, and any other value fits the whole
   * frame.
   */
  private int fitMode = 0;
  private VideoFilter filterInstance = null;


  /**
   * Buffers are direct and in native order because GL reads them by pointer; Float.SIZE / 8 gives
   * 4 bytes per float.
   */
  public GLRenderer(Context context) {
    // cube 
    this.cubeBuffer = ByteBuffer.allocateDirect(CubeVertices.CUBE.length * Float.SIZE / 8)
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    this.cubeBuffer.put(CubeVertices.CUBE).position(0);
    // texture 
    this.textureBuffer = ByteBuffer.allocateDirect(TextureCoords.DEFAULT.length * Float.SIZE / 8)
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    this.transformedTextureBuffer = ByteBuffer.allocateDirect(TextureCoords.DEFAULT.length * Float.SIZE / 8)
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    // Holds NORMAL coordinates flipped vertically until the first updateGeometry replaces them.
    float[] textureVertices = TextureCoords.forRotation(Rotation.NORMAL, false,true);
    this.transformedTextureBuffer.clear();
    this.transformedTextureBuffer.put(textureVertices).position(0);
    // Records rotation and flips only; updateGeometry returns early here because surfaceWidth is
    // still 0.
    this.setRotationFlip(Rotation.NORMAL, false, false);
    this.context = context;
  }

  public GLRenderer(Context context,boolean flip) {
    this(context);
    this.flipFlag = flip;
  }

  /**
   * Initialize video texture
   */
  private void initVideoTexture() {
        // Each object is created only when missing, so a repeated onSurfaceCreated keeps the
        // existing drawer and texture.
        Logger.log("Render","initVideoTexture");
    if (textureDrawer == null) {
      textureDrawer = new TextureDrawer();
      textureDrawer.init();
    }
    if (videoTexture == null) {
      int[] textures = new int[1];
      // SurfaceTexture binds this name as an external texture, and the Surface wrapping it is what
      // the decoder renders into.
      GLES20.glGenTextures(1, textures, 0);
      int videoTextureID = textures[0];
      videoTexture = new VideoTexture();
        Logger.log("Render","videoTextureID[0]:"+videoTextureID);
      videoTexture.textureId = videoTextureID;
      videoTexture.surfaceTexture = new SurfaceTexture(videoTextureID); 
      videoTexture.surfaceTexture.setOnFrameAvailableListener(this);
      videoTexture.surface = new Surface(videoTexture.surfaceTexture);
    }

    // Identity until the first latched frame supplies the SurfaceTexture transform.
    Matrix.setIdentityM(transformMatrix, 0);
  }

  /**
   * Release video textures
   */
  private void releaseTexture() {
    // The listener is detached first so no frame callback arrives while the texture is torn down;
    // fields are reset so a second call does nothing.
    detachFrameListener();
    if (this.textureDrawer != null) {
      this.textureDrawer.release();
      this.textureDrawer = null;
}
    if (this.videoTexture != null) {
      if (this.videoTexture.textureId != -1) {
        GLES20.glDeleteTextures(1, new int[]{this.videoTexture.textureId}, 0);
      }
      this.videoTexture.textureId = -1;
      if (this.videoTexture.surfaceTexture != null) {
        this.videoTexture.surfaceTexture.release();
      }
      this.videoTexture.surfaceTexture = null;
      if (this.videoTexture.surface != null) {
        this.videoTexture.surface.release();
      }
      this.videoTexture.surface = null;
      this.videoTexture = null;
    }
  }

  private void detachFrameListener() {
    if (this.videoTexture != null && this.videoTexture.surfaceTexture != null) {
      this.videoTexture.surfaceTexture.setOnFrameAvailableListener(null);
    }
  }

  /**
   * Rebuilds the geometry only when a config value differs from the cached copy; while fixedSize
   * is set, the video size and rotation are kept and only fitMode is taken.
   */
  private void syncRenderConfig() {
    if (this.config != null) {
      // filterId is part of the test, so a filter change also recomputes geometry even when the
      // size is unchanged.
      if (this.videoHeight != this.config.getHeight() || this.videoWidth != this.config.getWidth() 
        || this.config.getFitMode() != fitMode || this.filterId != this.config.getFilterId() || this.rotationDegrees != this.config.getVideoRotation()) {
         Logger.log(tag,"update Render info, w:"+config.getWidth()+"/old:"+this.videoWidth+", h:"+config.getHeight()+"/old:"+this.videoHeight+", fit:"+this.config.getFitMode()+"/old:"+this.fitMode);
        if (!fixedSize) {
          this.videoWidth = this.config.getWidth();
          this.videoHeight = this.config.getHeight();
          this.rotationDegrees = this.config.getVideoRotation();
        }
        this.fitMode = this.config.getFitMode();      
        this.updateGeometry();
      }
      // A filter is rebuilt when the filter id changes or none exists yet, so the first drawn
      // frame always creates one.
      if (this.filterId != this.config.getFilterId() || this.filterInstance == null) {
        if (this.filterInstance != null) this.filterInstance.release();
        this.filterId = this.config.getFilterId();
        this.filterInstance = FilterFactory.create(this.context,this.filterId);
        // The original gets no extra config; every other id is configured with the current surface
        // size, so onSurfaceChanged must have run first.
        if (this.filterId != IFilterId.original) {
          this.filterInstance.setConfig(FilterConfigFactory.create(context,this.filterId,this.surfaceWidth,this.surfaceHeight,this.config.getLevel(2),false,false));
        }
        this.filterInstance.init();
        this.filterInstance.setMirrored(config.isMirrored(),this.surfaceWidth,this.surfaceHeight);
        this.filterInstance.setSize(this.surfaceWidth,this.surfaceHeight);
      }

      // filterInstance cannot be null here, because the block above creates one whenever it is
      // missing.
      if (this.mirrored != this.config.isMirrored()) {
        this.mirrored = this.config.isMirrored();
        this.filterInstance.setMirrored(this.config.isMirrored(),this.surfaceWidth,this.surfaceHeight);
        // The 1/8 shrink that shows the blurred background depends on the blur state.
        this.updateGeometry();
      }
      // While mirrored, the blur level is pushed again on every frame.
      if (this.mirrored) this.filterInstance.setBlurLevel(this.config.getLevel(1));
    }
  }

  /**
   * Update material cutting rules
   */
  private void updateGeometry() {
    // Example: surface 1080x1920, video 1920x1080, NORMAL. 1920*1920 >= 1080*1080, so fitMode 0
    // gives 1080 x 607.5, ratios 1 and 0.316 (letterbox); fitMode 1 gives 3413.3 x 1920, ratios
    // 3.16 and 1, and the part outside the viewport is cropped.
    if (this.surfaceWidth == 0 || this.surfaceHeight == 0) return; // view has not been initialized yet
    float totalW = this.surfaceWidth;
    float totalH = this.surfaceHeight;
    // For quarter turns the content's width runs along the surface's height, so the target box is
    // swapped.
    if (this.rotation == Rotation.ROTATION_270 || this.rotation == Rotation.ROTATION_90) {
      totalW = this.surfaceHeight;
      totalH = this.surfaceWidth;
    }
    float videoW = videoWidth;
    float videoH = videoHeight;
    // Without a known video size the surface size is used, which yields ratios of 1 and fills the
    // view.
    if (0 == videoW || 0 == videoH) {
      videoW = this.surfaceWidth;
      videoH = this.surfaceHeight;
    }

    float adjustW = totalW;
    float adjustH = totalH;
    // fitMode 1 fills the view and crops the overflow, otherwise the whole frame stays visible
    if (totalW != 0 && totalH != 0) {
      if (videoW * totalH >= videoH * totalW ) {
        if (this.fitMode == 1) {
          adjustW = videoW * totalH / videoH;
          adjustH = totalH;
        } else {
          adjustW =totalW;
          adjustH = videoH * totalW / videoW;
        }
      } else {
        if (this.fitMode == 1) {
          adjustW =totalW;
          adjustH = videoH * totalW / videoW;
        } else {
          adjustW = videoW * totalH / videoH;
          adjustH = totalH;
        }
        
      }
    }
    float ratioW = adjustW / totalW;
    float ratioH = adjustH / totalH;
    // Both ratios reach 1 only when the view is filled; with fitMode 1 and ratios 1 and 3.16, the
    // shrink gives 0.875 and 2.77.
    if (this.config != null && this.config.isMirrored()) {
      if (ratioH >= 1 && ratioW >=1) {
        ratioW -= ratioW / 8.0;
        ratioH -= ratioH / 8.0;
      }
    } 
    // Corners in strip order: bottom-left, bottom-right, top-left, top-right.
    float cube[] = new float[]{-ratioW, -ratioH, ratioW, -ratioH, -ratioW, ratioH, ratioW, ratioH};
      Logger.log(tag,"adjust cube:"+ratioW+","+ratioH);
    float[] textureCords = TextureCoords.forRotation(this.rotation, this.flipHorizontal, this.flipVertical);
    this.cubeBuffer.clear();
    this.cubeBuffer.put(cube).position(0);
    this.textureBuffer.clear();
    this.textureBuffer.put(textureCords).position(0);
    this.transformedTextureBuffer.clear();
    this.transformedTextureBuffer.put(CubeVertices.toArray(this.textureBuffer));
  }

  /**
   * Get video Surface, or null before the texture is initialized.
   */
  public Surface getSurface() {
    if (this.videoTexture != null) {
      return this.videoTexture.surface;
    }
    return null;
  }

  private float [] clearColor = new float[]{32f / 255,28f / 255,28f / 255,1f};

  public void setClearColor(float red, float green, float blue, float alpha) {
    this.clearColor[0] = red;
    this.clearColor[1] = green;
    this.clearColor[2] = blue;
    this.clearColor[3] = alpha;
  }


  /**
   * Takes effect at once when the surface size is known; before that it only stores the rotation.
   */
  public void setRotation(Rotation rotation) {
    this.rotation = rotation;
    updateGeometry();
  }

  /**
   * Flips are stored before setRotation so the recompute it triggers uses them.
   */
  public void setRotationFlip(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
    this.flipHorizontal = flipHorizontal;
    this.flipVertical = flipVertical;
    setRotation(rotation);
  }

  /**
   * The config is queried again on every frame, so values it returns later are picked up without
   * calling this again.
   */
  public void setConfig(RenderConfig config) {
    this.config = config;
  }

  public void setListener(SurfaceReadyListener listener) {
    this.listener = listener;
  }

  public void setSurfaceReadyListener(SurfaceReadyListener listener) {
    setListener(listener);
  }

  /**
   * Tells the next onDrawFrame that a frame has just been rendered into the surface, so it waits
   * (at most FRAME_WAIT_MS) for that frame instead of drawing the previous one again.
   */
  public void setFramePending() {
    synchronized (frameLock) {
      this.framePending = true;
    }
  }

  public void setFixedSize(boolean fixed) {
    this.fixedSize = fixed;
  }

  public void release() {
    detachFrameListener();
    releaseTexture();
    if (this.filterInstance != null) {
      this.filterInstance.release();
      this.filterInstance = null;
    }
  }

  @Override
  public void onDrawFrame(GL10 unused) {
    // A frame just rendered into the surface (save) is waited for; onFrameAvailable notifies.
    synchronized (frameLock) {
      if (this.framePending) {
        this.framePending = false;
        long deadline = System.nanoTime() / 1000000L + FRAME_WAIT_MS;
        while (!this.frameAvailable) {
          long left = deadline - System.nanoTime() / 1000000L;
          if (left <= 0) break;
          try {
            frameLock.wait(left);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
    }
    // Frame consumption is synchronized on this, and onFrameAvailable sets the flag under the same
    // lock.
    synchronized (this) {
      // updateTexImage needs the GL context current, so the frame is consumed here rather than in
      // onFrameAvailable.
      if (this.frameAvailable) {
        this.frameAvailable = false;
        Logger.log(tag,"onDrawFrame frameavailable,mVideoSurface.textureID:" + videoTexture.textureId+", resolution:"+this.surfaceWidth+ "X"+this.surfaceHeight);
        this.videoTexture.surfaceTexture.updateTexImage();
        Matrix.setIdentityM(this.transformMatrix, 0);
        this.videoTexture.surfaceTexture.getTransformMatrix(this.transformMatrix);
        this.timestamp = this.videoTexture.surfaceTexture.getTimestamp();
        // renderToTexture leaves the viewport at the surface size, matching what onSurfaceChanged
        // set, so the draw below still covers the whole surface.
        this.textureId = this.textureDrawer.renderToTexture(this.videoTexture.textureId, this.surfaceWidth, this.surfaceHeight, this.transformMatrix, this.rotationDegrees);
      }
    }
    // Runs after the latch so a filter is created with the surface size already stored.
    this.syncRenderConfig();

    if (this.fitMode == 0) {
      GLES20.glClearColor(clearColor[0], clearColor[1],clearColor[2],clearColor[3]);
    } else if (this.fitMode == 2) {
      GLES20.glClearColor(1f, 1f,1f,1f);
    } else {
      GLES20.glClearColor(clearColor[0], clearColor[1],clearColor[2],clearColor[3]);
    }
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    // Positions are rewound so the filter reads each buffer from its first vertex.
    this.cubeBuffer.position(0);
    this.textureBuffer.position(0);

    if (this.filterInstance == null) {
      // Reached only while no config is set, so no filter was created; the external texture is
      // drawn upright without geometry.
      this.textureDrawer.draw(this.videoTexture.textureId, this.transformMatrix);
    } else {
      // Until the first frame is latched textureId is still -1.
      filterInstance.draw(textureId, cubeBuffer, textureBuffer, 0L, false);
    }
  }

  @Override
  public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    // The flag is set under this, matching the consumer in onDrawFrame, and the notify under
    // frameLock wakes a pending wait.
    synchronized (this) {
      this.frameAvailable = true;
    }
    synchronized (frameLock) {
      frameLock.notifyAll();
    }
    if(this.fixedSize) {
      this.fixedSize = false;
    }
  }

  @Override
  public void onSurfaceChanged(GL10 unused, int width, int height) {
        Logger.log("Render","onSurfaceChanged, width = " + width + ",height:" + height);
    this.surfaceWidth = width;
    this.surfaceHeight = height;
    GLES20.glViewport(0, 0, width, height);
    
    if (this.filterInstance != null) {
      this.filterInstance.setSize(width, height);
    }
    this.updateGeometry();
  }

  @Override
  public void onSurfaceCreated(GL10 unused, EGLConfig config) {
    // Each frame clears with its own colour, so this only covers anything drawn before the first
    // frame.
    GLES20.glClearColor(0.153f,0.153f,0.153f, 1f);
    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    this.initVideoTexture();
    // onReady runs after the texture exists, so getSurface returns a Surface from inside it.
    if (listener != null) {
      listener.onReady();
    }
  }

  public enum ScaleMode {
    CENTER_INSIDE, CENTER_CROP
  }
}
