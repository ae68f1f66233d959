package app.filter.blur;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

/**
 * Colour adjustment in two passes driven by one factor: saturation (mix between the luminance
 * and the colour) and then contrast around mid grey. 1.0 leaves the image unchanged, lower values
 * mute it, higher ones strengthen it. It is a group of two leaves, so a group that contains it
 * sees two passes in its merged list.
 */
public class ColorFilter2 extends FilterGroup {

    public ColorFilter2(float factor) {
        super(createFilters(factor));
    }

    private static List<ShaderFilter> createFilters(float factor) {
        List<ShaderFilter> list = new ArrayList<ShaderFilter>(2);
        list.add(new FactorFilter(SATURATION_FRAGMENT_SHADER, factor));
        list.add(new FactorFilter(CONTRAST_FRAGMENT_SHADER, factor));
        return list;
    }

    private static final String SATURATION_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform mediump float factor;\n" +
            "\n" +
            "const mediump vec3 luminanceWeight = vec3(0.2125, 0.7154, 0.0721);\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    mediump vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    mediump float luminance = dot(color.rgb, luminanceWeight);\n" +
            "    gl_FragColor = vec4(clamp(mix(vec3(luminance), color.rgb, factor), 0.0, 1.0), color.a);\n" +
            "}";

    private static final String CONTRAST_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform mediump float factor;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    mediump vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(clamp((color.rgb - vec3(0.5)) * factor + vec3(0.5), 0.0, 1.0), color.a);\n" +
            "}";

    /**
     * A single pass whose shader takes one float uniform named factor.
     */
    private static class FactorFilter extends ShaderFilter {
        private int factorLocation;
        private final float factor;

        FactorFilter(String fragmentShader, float factor) {
            super(NO_FILTER_VERTEX_SHADER, fragmentShader);
            this.factor = factor;
        }

        @Override
        public void onInit() {
            super.onInit();
            factorLocation = GLES20.glGetUniformLocation(getProgram(), "factor");
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            setFloat(factorLocation, factor);
        }
    }
}
