package app.filter.blur;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * One GL program drawing a texture onto a quad. Lifecycle, all on the GL thread: init() builds
 * the program (onInit) and then calls onInitialized; onOutputSizeChanged reports the target size;
 * onDraw draws; destroy() deletes the program. Uniform writes made through setFloat are queued and
 * run at the start of the next onDraw, after the program is made current.
 */
public class ShaderFilter {
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /** Texture id meaning "nothing to bind". */
    public static final int NO_TEXTURE = -1;

    private static final String TAG = "ShaderFilter";

    private final LinkedList<Runnable> runOnDraw;
    private final String vertexShader;
    private final String fragmentShader;
    protected int glProgId;
    protected int glAttribPosition;
    protected int glUniformTexture;
    protected int glAttribTextureCoordinate;
    protected int outputWidth;
    protected int outputHeight;
    /** Set by subclasses from their constructor flag; nothing here reads them. */
    protected boolean vertexReady;
    protected boolean textureReady;
    private boolean isInitialized;

    public ShaderFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public ShaderFilter(final String vertexShader, final String fragmentShader) {
        runOnDraw = new LinkedList<Runnable>();
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public final void init() {
        onInit();
        isInitialized = true;
        onInitialized();
    }

    /**
     * Compiles and links the program and looks up the attributes and the sampler every filter
     * uses. Subclasses call this first, then look up their own uniforms.
     */
    public void onInit() {
        glProgId = loadProgram(vertexShader, fragmentShader);
        glAttribPosition = GLES20.glGetAttribLocation(glProgId, "position");
        glUniformTexture = GLES20.glGetUniformLocation(glProgId, "inputImageTexture");
        glAttribTextureCoordinate = GLES20.glGetAttribLocation(glProgId, "inputTextureCoordinate");
    }

    /** Runs after onInit, once the filter counts as initialised. */
    public void onInitialized() {
    }

    public final void destroy() {
        isInitialized = false;
        GLES20.glDeleteProgram(glProgId);
        glProgId = 0;
        onDestroy();
    }

    public void onDestroy() {
    }

    public void onOutputSizeChanged(final int width, final int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * Draws textureId (unit 0) on the quad given by cubeBuffer with texture coordinates from
     * textureBuffer, into whatever framebuffer and viewport are current. Both buffers are read
     * from index 0. The flag is not used.
     */
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer,
                       final FloatBuffer textureBuffer, final boolean flag) {
        GLES20.glUseProgram(glProgId);
        runPendingOnDrawTasks();
        if (!isInitialized) {
            return;
        }

        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(glAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(glAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(glAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0,
                textureBuffer);
        GLES20.glEnableVertexAttribArray(glAttribTextureCoordinate);
        if (textureId != NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(glUniformTexture, 0);
        }
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(glAttribPosition);
        GLES20.glDisableVertexAttribArray(glAttribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /** Hook run with the program current, the attributes set and unit 0 bound, just before drawing. */
    protected void onDrawArraysPre() {
    }

    protected void runPendingOnDrawTasks() {
        synchronized (runOnDraw) {
            while (!runOnDraw.isEmpty()) {
                runOnDraw.removeFirst().run();
            }
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public int getProgram() {
        return glProgId;
    }

    /**
     * Queues glUniform1f for the next onDraw. The location is taken now, so a value set before
     * onInit has looked the location up must be set again in onInitialized.
     */
    protected void setFloat(final int location, final float floatValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    protected void runOnDraw(final Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

    /**
     * Builds and links a program; returns 0 (after logging the compiler or linker message) when a
     * step fails.
     */
    public static int loadProgram(final String vertexSource, final String fragmentSource) {
        int vertexShader = loadShader(vertexSource, GLES20.GL_VERTEX_SHADER);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The shaders are no longer needed once linked (or once linking failed).
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(final String source, final int type) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
