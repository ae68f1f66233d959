/*
 * Takes camera preview frames on the camera callback thread and passes each one to the GL thread
 * through the runOnDraw queue. There the frame is decoded from YUV, uploaded as a texture and
 * drawn through the ShaderFilter. onDrawFrame drains two queues, one before and one after the
 * filter draws, each under that queue's own lock. adjustImageScaling rebuilds the quad and
 * texture-coordinate buffers whenever the surface size or the preview width changes.
 * onSurfaceChanged wakes threads waiting on surfaceLock once the filter knows the output size.
 */
package app.filter.blur;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.filter.blur.util.TextureCoords;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CameraRenderer implements Camera.PreviewCallback, GLSurfaceView.Renderer {
    /**
     * The four corners of the whole clip-space square as x,y pairs: bottom-left, bottom-right,
     * top-left, top-right.
     */
    static final float CUBE_VERTICES[] = { -1, -1, 1, -1, -1, 1, 1, 1 };
    private Rotation rotation;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private FilterImage.ScaleType scaleType;
    private float backgroundRed;
    private float backgroundGreen;
    private float backgroundBlue;
    private ShaderFilter filter;
    private int outputWidth;
    private int outputHeight;
    private int imageWidth;
    private int imageHeight;
    /**
     * Tasks posted from other threads that must run on the GL thread. runAll drains them before
     * the filter draws.
     */
    private Queue<Runnable> runOnDraw;
    private Queue<Runnable> runOnPreviewFrame;
    private SurfaceTexture surfaceTexture;
    /**
     * onSurfaceChanged calls notifyAll on this lock after the viewport and filter size are set,
     * waking any thread that waits on it.
     */
    public Object surfaceLock;
    private int textureId;
    /**
     * Holds one packed RGBA pixel per preview pixel. Its size comes from the first frame seen.
     */
    private IntBuffer previewBuffer;

    private FloatBuffer glCubeBuffer;
    private FloatBuffer glTextureBuffer;

    /**
     * textureId starts at -1 so the first preview frame makes a new texture (loadTexture), and
     * rotation starts at NORMAL because the texture table is looked up from it.
     */
    public CameraRenderer(final ShaderFilter filter) {
        this.filter = filter;
        runOnDraw = new LinkedList<Runnable>();
        runOnPreviewFrame = new LinkedList<Runnable>();
        surfaceLock = new Object();
        textureId = -1;

        // GL reads vertex data from native memory, so these are direct buffers in native byte
        // order, sized at 4 bytes per float.
        glCubeBuffer = ByteBuffer.allocateDirect(CUBE_VERTICES.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        glCubeBuffer.put(CUBE_VERTICES).position(0);
        glTextureBuffer = ByteBuffer.allocateDirect(TextureCoords.DEFAULT.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        glTextureBuffer.put(TextureCoords.DEFAULT).position(0);

        rotation = Rotation.NORMAL;
        scaleType = FilterImage.ScaleType.CENTER_CROP;
    }
    /**
     * Texture coordinates here are 0 or 1, so a 0 becomes inset and a 1 becomes 1 - inset, pulling
     * both edges toward the centre. For example, inset 0.125 maps 0 to 0.125 and 1 to 0.875.
     */
    private float insetCoordinate(float coordinate, float inset) {
		return coordinate != 0 ? 1.0f - inset : inset;
    }
    
	/**
	 * Fits the preview image to the surface. CENTER_CROP keeps the full quad and trims texture
	 * coordinates; any other scale type keeps full texture coordinates and shrinks the quad
	 * instead.
	 */
	private void adjustImageScaling() {
        float outputWidth = this.outputWidth;
        float outputHeight = this.outputHeight;
        // At 90 or 270 degrees the image lies sideways, so it is compared against the surface with
        // width and height swapped.
        if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
            outputWidth = this.outputHeight;
            outputHeight = this.outputWidth;
        }

        float ratio1 = outputWidth / imageWidth;
        float ratio2 = outputHeight / imageHeight;
        // Scales the image by the larger ratio so it covers the whole output. With output
        // 1920x1080 (after the swap) and image 640x480, the ratios are 3 and 2.25, the image
        // becomes 1920x1440, ratioWidth is 1 and ratioHeight is 1.333.
        float ratioMax = Math.max(ratio1, ratio2);
        int imageWidthNew = Math.round(imageWidth * ratioMax);
        int imageHeightNew = Math.round(imageHeight * ratioMax);

        float ratioWidth = imageWidthNew / outputWidth;
        float ratioHeight = imageHeightNew / outputHeight;

        float[] cube = CUBE_VERTICES;
        float[] textureCords = TextureCoords.forRotation(rotation, flipHorizontal, flipVertical);
        if (scaleType == FilterImage.ScaleType.CENTER_CROP) {
            // Continuing that example, distHorizontal is 0 and distVertical is (1 - 0.75) / 2 =
            // 0.125, so 12.5% is cut from each vertical edge of the texture.
            float distHorizontal = (1 - 1 / ratioWidth) / 2;
            float distVertical = (1 - 1 / ratioHeight) / 2;
            textureCords = new float[] {
                    insetCoordinate(textureCords[0], distHorizontal), insetCoordinate(textureCords[1], distVertical),
                    insetCoordinate(textureCords[2], distHorizontal), insetCoordinate(textureCords[3], distVertical),
                    insetCoordinate(textureCords[4], distHorizontal), insetCoordinate(textureCords[5], distVertical),
                    insetCoordinate(textureCords[6], distHorizontal), insetCoordinate(textureCords[7], distVertical),
            };
        } else {
            // Each x is divided by ratioHeight and each y by ratioWidth. With ratioHeight 1.333
            // and ratioWidth 1, x shrinks to ±0.75 and y stays ±1.
            cube = new float[] { CUBE_VERTICES[0] / ratioHeight, CUBE_VERTICES[1] / ratioWidth, CUBE_VERTICES[2] / ratioHeight,
                    CUBE_VERTICES[3] / ratioWidth, CUBE_VERTICES[4] / ratioHeight, CUBE_VERTICES[5] / ratioWidth,
                    CUBE_VERTICES[6] / ratioHeight, CUBE_VERTICES[7] / ratioWidth, };
        }

        // clear resets position and limit so put writes from index 0; position(0) then lets GL
        // read from the start.
        glCubeBuffer.clear();
        glCubeBuffer.put(cube).position(0);
        glTextureBuffer.clear();
        glTextureBuffer.put(textureCords).position(0);
    }

    /**
     * Tasks run while the queue's lock is held, so a thread adding a task waits until the drain
     * finishes.
     */
    private void runAll(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    protected void runOnDraw(final Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.add(runnable);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Pending tasks run first, so a frame decoded since the last draw is uploaded before the
        // filter samples textureId.
        runAll(runOnDraw);
        filter.onDraw(textureId, glCubeBuffer, glTextureBuffer, false);
        runAll(runOnPreviewFrame);
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
        }
    }

    // Only allocate this once.
    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // Called on the camera's callback thread, so all GL work is posted to the GL thread rather
        // than done here.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        if (previewBuffer == null) {
            previewBuffer = IntBuffer.allocate(size.width * size.height);
        }
        // While an earlier frame's task is still queued, this frame is dropped rather than queued
        // behind it.
        if (!runOnDraw.isEmpty()) {
            return;
        }
        runOnDraw(new Runnable() {

            @Override
            public void run() {
                YuvUtils.decodeYuv(data, size.width, size.height,
                        previewBuffer.array());
                // The current textureId is passed in, so the first frame (id -1) makes a new
                // texture and later frames can reuse it.
                textureId = CubeVertices.loadTexture(previewBuffer, size, textureId);

                // data is returned to the camera only after decoding, because the camera fills
                // this same array again.
                camera.addCallbackBuffer(data);

                // Only a width change triggers rescaling; the height is copied along with it.
                if (imageWidth != size.width) {
                    imageWidth = size.width;
                    imageHeight = size.height;
                    adjustImageScaling();
                }
            }

        });

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        outputWidth = width;
        outputHeight = height;
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(filter.getProgram());
        filter.onOutputSizeChanged(width, height);
        adjustImageScaling();
        // Runs after adjustImageScaling, so a woken thread sees buffers that match the new size.
        synchronized (surfaceLock) {
            surfaceLock.notifyAll();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The background fields are never assigned in this class, so this clears to opaque black.
        GLES20.glClearColor(backgroundRed, backgroundGreen, backgroundBlue, 1);
        GLES20.glDisable(GL10.GL_DEPTH_TEST);
        filter.init();
    }
}
