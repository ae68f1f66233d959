/*
 * Sharpens an image with a Laplacian kernel. The vertex shader derives four neighbour coordinates
 * one texel apart and both weights from sharpness, and the fragment shader combines the five
 * samples. Every uniform goes through setFloat, so values are queued and reach the program only on
 * the next onDraw. onInit looks up the uniform locations, onInitialized queues the stored
 * sharpness and texel size for them, and each later size change queues a new texel step.
 */
package app.filter.blur;

import android.opengl.GLES20;

/**
 * Sharpens with a 4-neighbour Laplacian: out = c * (1 + 4s) - (left + right + top + bottom) * s.
 * Sharpness 0 leaves the image unchanged; positive values sharpen, values down to -0.25 soften.
 * The neighbour offsets are one texel of the output size (onOutputSizeChanged).
 */
public class SharpenFilter extends ShaderFilter {
    /**
     * The weights are computed per vertex from uniforms, so they are the same at all four corners
     * and reach every fragment unchanged.
     */
    public static final String SHARPEN_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "\n" +
            "uniform float imageWidthFactor;\n" +
            "uniform float imageHeightFactor;\n" +
            "uniform float sharpness;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 leftTextureCoordinate;\n" +
            "varying vec2 rightTextureCoordinate;\n" +
            "varying vec2 topTextureCoordinate;\n" +
            "varying vec2 bottomTextureCoordinate;\n" +
            "varying float centerMultiplier;\n" +
            "varying float edgeMultiplier;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    vec2 stepX = vec2(imageWidthFactor, 0.0);\n" +
            "    vec2 stepY = vec2(0.0, imageHeightFactor);\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    leftTextureCoordinate = textureCoordinate - stepX;\n" +
            "    rightTextureCoordinate = textureCoordinate + stepX;\n" +
            "    topTextureCoordinate = textureCoordinate + stepY;\n" +
            "    bottomTextureCoordinate = textureCoordinate - stepY;\n" +
            "    centerMultiplier = 1.0 + 4.0 * sharpness;\n" +
            "    edgeMultiplier = sharpness;\n" +
            "}";

    /**
     * On a flat area the neighbours sum to 4c, so the output is c(1+4s) - 4cs = c for any s; only
     * edges change. With s = 0.5 and a flat value of 0.4: 0.4 * 3 - 1.6 * 0.5 = 0.4.
     */
    public static final String SHARPEN_FRAGMENT_SHADER = "" +
            "precision highp float;\n" +
            "\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 leftTextureCoordinate;\n" +
            "varying highp vec2 rightTextureCoordinate;\n" +
            "varying highp vec2 topTextureCoordinate;\n" +
            "varying highp vec2 bottomTextureCoordinate;\n" +
            "varying highp float centerMultiplier;\n" +
            "varying highp float edgeMultiplier;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 center = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 neighbours = texture2D(inputImageTexture, leftTextureCoordinate).rgb\n" +
            "            + texture2D(inputImageTexture, rightTextureCoordinate).rgb\n" +
            "            + texture2D(inputImageTexture, topTextureCoordinate).rgb\n" +
            "            + texture2D(inputImageTexture, bottomTextureCoordinate).rgb;\n" +
            "    gl_FragColor = vec4(center.rgb * centerMultiplier - neighbours * edgeMultiplier, center.a);\n" +
            "}";

    /**
     * The locations are valid only for the program built by the latest onInit.
     */
    private int sharpnessLocation;
    private int imageWidthFactorLocation;
    private int imageHeightFactorLocation;
    /**
     * Kept so onInitialized can queue it again with the location just looked up.
     */
    private float sharpness;

    /**
     * Starts with sharpness 0 and copies the flag into vertexReady and textureReady.
     */
    public SharpenFilter(boolean isVertexReady) {
        super(SHARPEN_VERTEX_SHADER, SHARPEN_FRAGMENT_SHADER);
        sharpness = 0.0f;
        vertexReady = isVertexReady;
        textureReady = isVertexReady;
    }

    @Override
    public void onInit() {
        super.onInit();
        sharpnessLocation = GLES20.glGetUniformLocation(getProgram(), "sharpness");
        imageWidthFactorLocation = GLES20.glGetUniformLocation(getProgram(), "imageWidthFactor");
        imageHeightFactorLocation = GLES20.glGetUniformLocation(getProgram(), "imageHeightFactor");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Queues the stored value with the fresh location for the program that was just built.
        setSharpness(sharpness);
        // The size may be set before init; a zero size is skipped so that 1 / width is never
        // computed with a zero divisor.
        if (outputWidth > 0 && outputHeight > 0) {
            setTexelSize(outputWidth, outputHeight);
        }
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // Without this guard, a zero width would give an infinite step in float division.
        if (width > 0 && height > 0) {
            setTexelSize(width, height);
        }
    }

    public void setSharpness(final float sharpness) {
        this.sharpness = sharpness;
        setFloat(sharpnessLocation, this.sharpness);
    }

    /**
     * For 1080 x 1920 the steps are about 0.000926 and 0.000521, one pixel each in texture space.
     */
    private void setTexelSize(final int width, final int height) {
        setFloat(imageWidthFactorLocation, 1.0f / width);
        setFloat(imageHeightFactorLocation, 1.0f / height);
    }
}
