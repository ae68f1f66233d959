/*
 * Turns each pixel into a weighted average of samples taken along a horizontal and a vertical line
 * through it, then lifts the averaged colour with a log curve and writes it out with alpha fixed
 * at 1.0. A sample's weight falls as its colour moves away from the centre pixel's colour. The
 * constructors store a blur step and a texture size in fields and hand both shader sources to
 * ShaderFilter. onInit looks up the three uniform locations, and onInitialized pushes the stored
 * values through the setters. The setters update the fields and also send the values, so later
 * changes reach the shader.
 */
package app.filter.blur;

import android.opengl.GLES20;

// Edge-preserving cross blur (7 horizontal and 7 vertical taps) followed by a logarithmic brightening curve.
public class BrighterBlurFilter extends ShaderFilter {
    /**
     * Location of the blurLevel uniform as returned by glGetUniformLocation in onInit; until
     * onInit runs it holds the int default 0.
     */
    private int blurLevelLocation;
    /**
     * Location of the width uniform, resolved in onInit and used by setSize.
     */
    private int widthLocation;
    /**
     * Location of the height uniform, resolved in onInit and used by setSize.
     */
    private int heightLocation;
    /**
     * Multiplier on the sampling step: a tap with index i sits i * blurLevel / width (or / height)
     * texture units from the centre, with i running from -6 to 6 in steps of 2. Doubling it
     * doubles the reach of the cross without adding taps.
     */
    private float blurLevel;
    /**
     * Divisor that turns a tap index into a horizontal texture-coordinate offset. With the 640
     * default and blurLevel 1, tap i = 6 lands 6/640 = 0.009375 away, which is six texels only for
     * a 640-wide texture; the shader divides by it, so it has to be non-zero.
     */
    private float width;
    /**
     * Vertical counterpart of width: vertical taps sit i * blurLevel / height away, so a 640
     * default on a 480-tall image reaches 6/640 of the height, less than six texel rows.
     */
    private float height;

    /**
     * Builds the filter with a blur step of 1.0, which the next constructor pairs with a 640 by
     * 640 size.
     */
    public BrighterBlurFilter() {
        // Delegation keeps the shader source and the 640 defaults in a single constructor path.
        this(1.0f);
    }

    /**
     * Keeps the given blur step and assumes a 640 by 640 input. Call setSize when the real texture
     * differs, otherwise the tap spacing is set by 640 and not by the image's pixel count.
     */
    public BrighterBlurFilter(float blurLevel) {
        // The fragment shader unrolls the commented-out loop. i starts at -6 (kSize = (13-1)/2)
        // and each later tap adds 2 before sampling, so each axis samples i = -6, -4, -2, 0, 2, 4,
        // 6. The weight index |i| reaches gaussian[6], [4], [2] and [0], that is 0.008, 0.05, 0.12
        // and 0.10. A tap's factor is that weight times 1 - min(6 * colour distance, 1.04). For
        // |i| = 2 and distance 0.05 that is 0.12 * 0.7 = 0.084. The factor is zero at distance 1/6
        // and is -0.04 times the weight from about 0.173 upward.
        super("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                "precision highp float;\n" +
                        "\n" +
                        "varying highp vec2 textureCoordinate;\n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        "uniform lowp float blurLevel;\n" +
                        "uniform highp float width;\n" +
                        "uniform highp float height;\n" +
                        "\n" +
                        "#define MSIZE 13\n" +
                        "\n" +
                        "float gaussian[9];\n" +
                        "\n" +
                        " vec3 brighter(vec3 c) {\n" +
                        "   float beta = 1.5;\n" +
                        "   float log_beta = log(beta);\n" +
                        "   float beta_1 = beta - 1.0;\n" +
                        "   return vec3( log(c.r * beta_1 + 1.0), log(c.g * beta_1 + 1.0), log(c.b * beta_1 + 1.0) ) / log_beta;\n" +
                        "}\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "   highp vec3 c = texture2D(inputImageTexture, textureCoordinate.xy).rgb;\n" +
                        "   const int kSize = (MSIZE-1)/2;\n" +
                        "   highp vec3 final_colour = vec3(0.0);\n" +
                        "\thighp float Z = 0.0;\n" +
                        "   highp vec3 cc;\n" +
                        "   highp float distanceFromCentralColor;\n" +
                        "   highp int distanceFromCentralCoord;\n" +
                        "   highp float factor;\n" +
                        "   int i = -kSize;\n" +
                        "   gaussian[0] = 0.10;\n" +
                        "   gaussian[1] = 0.15;\n" +
                        "   gaussian[2] = 0.12;\n" +
                        "   gaussian[3] = 0.09;\n" +
                        "   gaussian[4] = 0.05;\n" +
                        "   gaussian[5] = 0.02;\n" +
                        "   gaussian[6] = 0.008;\n" +
                        "   gaussian[7] = 0.002;\n" +
                        "   gaussian[8] = 0.0005;\n" +
                        "\n" +
                        "\t//for (int i = -kSize; i <= kSize; i += 2)\n" +
                        "\t{\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i) * float(blurLevel/width), 0.0) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/width), 0.0) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/width), 0.0) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/width), 0.0) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/width), 0.0) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/width), 0.0) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/width), 0.0) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t}\n" +
                        "   i = -kSize;\n" +
                        "\t//for (int i = -kSize; i <= kSize; i += 2)\n" +
                        "\t{\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i) * float(blurLevel/height)) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/height)) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/height)) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/height)) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/height)) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/height)) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/height)) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t}\n" +
                        "   gl_FragColor = vec4(brighter(final_colour/Z), 1.0);\n" +
                        "}");
        // Stored only; the uniform is sent later from onInitialized, through the location onInit
        // finds.
        this.blurLevel = blurLevel;
        // Default size kept until setSize is called, since this constructor is given no
        // dimensions.
        width = 640f;
        // Same 640 default vertically, so non-square inputs get different step sizes on the two
        // axes unless setSize is used.
        height = 640f;
    }

    /**
     * Same filter with an explicit size; the int arguments widen to float and become the width and
     * height uniforms. For example, blurLevel 2 on a 1080-wide image moves the horizontal taps
     * 2/1080 ≈ 0.00185 per unit of i.
     */
    public BrighterBlurFilter(float blurLevel, int w, int h) {
        // The centre tap is read once per axis with colour distance 0, adding 0.10 to Z twice. The
        // twelve other taps weigh 0.712 in total and can subtract at most 0.04 * 0.712 ≈ 0.0285. Z
        // therefore stays at or above about 0.17, and final_colour / Z never divides by zero.
        // brighter maps each channel through log(0.5x + 1) / log(1.5): 0 stays 0, 1 stays 1 and
        // 0.5 becomes about 0.55, raising midtones. This source matches the two-argument
        // constructor's, so the two paths render alike only while both strings stay identical.
        super("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                "precision highp float;\n" +
                        "\n" +
                        "varying highp vec2 textureCoordinate;\n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        "uniform lowp float blurLevel;\n" +
                        "uniform highp float width;\n" +
                        "uniform highp float height;\n" +
                        "\n" +
                        "#define MSIZE 13\n" +
                        "\n" +
                        "float gaussian[9];\n" +
                        "\n" +
                        " vec3 brighter(vec3 c) {\n" +
                        "   float beta = 1.5;\n" +
                        "   float log_beta = log(beta);\n" +
                        "   float beta_1 = beta - 1.0;\n" +
                        "   return vec3( log(c.r * beta_1 + 1.0), log(c.g * beta_1 + 1.0), log(c.b * beta_1 + 1.0) ) / log_beta;\n" +
                        "}\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "   highp vec3 c = texture2D(inputImageTexture, textureCoordinate.xy).rgb;\n" +
                        "   const int kSize = (MSIZE-1)/2;\n" +
                        "   highp vec3 final_colour = vec3(0.0);\n" +
                        "\thighp float Z = 0.0;\n" +
                        "   highp vec3 cc;\n" +
                        "   highp float distanceFromCentralColor;\n" +
                        "   highp int distanceFromCentralCoord;\n" +
                        "   highp float factor;\n" +
                        "   int i = -kSize;\n" +
                        "   gaussian[0] = 0.10;\n" +
                        "   gaussian[1] = 0.15;\n" +
                        "   gaussian[2] = 0.12;\n" +
                        "   gaussian[3] = 0.09;\n" +
                        "   gaussian[4] = 0.05;\n" +
                        "   gaussian[5] = 0.02;\n" +
                        "   gaussian[6] = 0.008;\n" +
                        "   gaussian[7] = 0.002;\n" +
                        "   gaussian[8] = 0.0005;\n" +
                        "\n" +
                        "\t//for (int i = -kSize; i <= kSize; i += 2)\n" +
                        "\t{\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i) * float(blurLevel/width), 0.0) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/width), 0.0) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/width), 0.0) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/width), 0.0) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/width), 0.0) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/width), 0.0) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(float(i+=2) * float(blurLevel/width), 0.0) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t}\n" +
                        "   i = -kSize;\n" +
                        "\t//for (int i = -kSize; i <= kSize; i += 2)\n" +
                        "\t{\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i) * float(blurLevel/height)) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/height)) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/height)) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/height)) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/height)) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/height)) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t    cc = texture2D(inputImageTexture, textureCoordinate.xy + vec2(0.0, float(i+=2) * float(blurLevel/height)) ).rgb;\n" +
                        "       distanceFromCentralCoord = int(abs(float(i)));\n" +
                        "       distanceFromCentralColor = min(distance(cc, c) * 6.0, 1.04);\n" +
                        "       factor = gaussian[distanceFromCentralCoord] * (1.0 - distanceFromCentralColor);\n" +
                        "       Z += factor;\n" +
                        "       final_colour += cc * factor;\n" +
                        "\t}\n" +
                        "   gl_FragColor = vec4(brighter(final_colour/Z), 1.0);\n" +
                        "}");
        this.blurLevel = blurLevel;
        // Widened from int; later setSize calls can replace it with a fractional value.
        this.width = w;
        this.height = h;
    }

    @Override
    public void onInit() {
        // Runs the base setup first; the lookups below read getProgram() and rely on what that
        // setup provides.
        super.onInit();
        // glGetUniformLocation returns -1 for a name that is not an active uniform of the program.
        // Renaming a uniform in the shader source therefore needs the same rename in these
        // strings.
        blurLevelLocation = GLES20.glGetUniformLocation(getProgram(), "blurLevel");
        // Looked up separately from height because the shader keeps the two dimensions as distinct
        // uniforms.
        widthLocation = GLES20.glGetUniformLocation(getProgram(), "width");
        heightLocation = GLES20.glGetUniformLocation(getProgram(), "height");
    }

    /**
     * Stores the value before sending it, so onInitialized can replay the latest step. The shader
     * declares blurLevel lowp, so its precision on the GPU follows that qualifier, not the Java
     * float.
     */
    public void setBlurLevel(final float value) {
        this.blurLevel = value;
        // Sends the value through the location from onInit; a call made before onInit still has
        // location 0 in that field.
        setFloat(blurLevelLocation, this.blurLevel);
    }

    /**
     * Takes the dimensions the shader divides blurLevel by. Passing the texture's pixel size makes
     * one unit of i equal blurLevel texels. For example, setSize(1280, 720) with blurLevel 1 puts
     * the outermost vertical taps 6/720 ≈ 0.0083 from the centre.
     */
    public void setSize(final float w, final float h) {
        this.width = w;
        this.height = h;
        // Both uniforms are sent together, so the horizontal and vertical arms of the cross always
        // use the pair from the same call.
        setFloat(widthLocation, this.width);
        setFloat(heightLocation, this.height);
    }

    @Override
    public void onInitialized() {
        // Base initialisation runs before the uniforms are pushed below.
        super.onInitialized();
        // Replays the stored step through the setter, which uses the location resolved in onInit.
        // Without this the uniform keeps the zero value GL gives uniforms at link time, and every
        // tap samples the centre.
        setBlurLevel(this.blurLevel);
        // Replays the size the same way. A width or height left at its link-time zero would make
        // blurLevel / width in the shader a division by zero.
        setSize(this.width, this.height);
    }

}
