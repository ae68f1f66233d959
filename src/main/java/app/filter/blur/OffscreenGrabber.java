package app.filter.blur;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.quaretix.render.target.SurfacePlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Offscreen grabber: an EGL pbuffer of width x height with an ES 2 context, current on the thread
 * that builds it. setRenderer runs the renderer's surface callbacks; grabFrame draws one frame and
 * reads it back as a top-down ARGB_8888 bitmap. Every call must come from the building thread.
 */
public class OffscreenGrabber {

    private final int width;
    private final int height;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private GLSurfaceView.Renderer renderer = null;
    private final ByteBuffer pixels;
    private final byte[] row;
    private final byte[] otherRow;

    public OffscreenGrabber(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        this.row = new byte[width * 4];
        this.otherRow = new byte[width * 4];

        display = SurfacePlayer.initDisplay();
        EGLConfig[] configs = new EGLConfig[1];
        context = SurfacePlayer.createContext(display, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, configs);
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0);
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreatePbufferSurface failed");
        }
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Sets the renderer and runs onSurfaceCreated and onSurfaceChanged at once.
     */
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
    }

    /**
     * Draws a frame and returns it; GL's rows run bottom-up, so they are reversed on the way out.
     */
    public Bitmap grabFrame() {
        if (renderer == null) return null;
        renderer.onDrawFrame(null);
        pixels.clear();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        int stride = width * 4;
        for (int top = 0, bottom = height - 1; top < bottom; ++top, --bottom) {
            pixels.position(top * stride);
            pixels.get(row);
            pixels.position(bottom * stride);
            pixels.get(otherRow);
            pixels.position(top * stride);
            pixels.put(otherRow);
            pixels.position(bottom * stride);
            pixels.put(row);
        }
        pixels.position(0);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }
}
