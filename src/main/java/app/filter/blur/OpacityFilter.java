/*
 * A two-input filter whose shader mixes its two inputs by opacity/100. The output is first*alpha +
 * (first + 2*second - 1)*(1 - alpha), so opacity 100 returns the first input unchanged. At opacity
 * 50, with first 0.5 and second 0.75, it gives 0.25 + 0.5 = 0.75. The uniform location is found in
 * onInit, and the stored opacity is pushed to it again in onInitialized.
 */
package app.filter.blur;

import android.opengl.GLES20;

public class OpacityFilter extends TwoInputFilter {
	private int opacityLocation;
    private float opacity;

    public OpacityFilter() {
        // Starts at 50, an even mix of the two terms.
        this(50.0f);
    }

    public OpacityFilter(float opacity) {
    	super("varying highp vec2 textureCoordinate;\n" +
       		 " varying highp vec2 textureCoordinate2;\n" +
       		 "\n" +
       		 " uniform sampler2D inputImageTexture;\n" +
       		 " uniform sampler2D inputImageTexture2;\n" +
       		 " uniform highp float opacity;\n" +
       		 " \n" +
       		 " void main()\n" +
       		 " {\n" +
       		 "   highp vec4 textureColor2 = texture2D(inputImageTexture, textureCoordinate);\n" +
       		 "   highp vec4 textureColor = texture2D(inputImageTexture2, textureCoordinate2);\n" +
       		 "   highp float alpha = opacity/100.0;\n" +
       		 "\n" +
       		 "   highp vec4 temp1 = textureColor2 * alpha;\n" +
       		 "   highp vec4 temp2 = (textureColor2 + textureColor * 2.0 - 1.0)*(1.0-alpha);\n" +
       		 "   gl_FragColor = temp1 + temp2;\n" +
       		 " }");
        this.opacity = opacity;
    }
    
   public OpacityFilter(boolean isVertexReady) {
    	super("varying highp vec2 textureCoordinate;\n" +
       		 " varying highp vec2 textureCoordinate2;\n" +
       		 "\n" +
       		 " uniform sampler2D inputImageTexture;\n" +
       		 " uniform sampler2D inputImageTexture2;\n" +
       		 " uniform highp float opacity;\n" +
       		 " \n" +
       		 " void main()\n" +
       		 " {\n" +
       		 "   highp vec4 textureColor2 = texture2D(inputImageTexture, textureCoordinate);\n" +
       		 "   highp vec4 textureColor = texture2D(inputImageTexture2, textureCoordinate2);\n" +
       		 "   highp float alpha = opacity/100.0;\n" +
       		 "\n" +
       		 "   highp vec4 temp1 = textureColor2 * alpha;\n" +
       		 "   highp vec4 temp2 = (textureColor2 + textureColor * 2.0 - 1.0)*(1.0-alpha);\n" +
       		 "   gl_FragColor = temp1 + temp2;\n" +
       		 " }");
    	opacity = 50.0f;
    	// Copies the flag into both inherited vertexReady and textureReady. Opacity starts at 50
    	// as in the no-argument constructor.
    	vertexReady = isVertexReady;
    	textureReady = isVertexReady;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Needs the program built by super.onInit, and must run before any setOpacity call reaches
        // the shader.
        opacityLocation = GLES20.glGetUniformLocation(getProgram(), "opacity");
    }

    /**
     * The shader divides by 100, so the expected range is 0 to 100. The value is kept as well as
     * sent, so it can be applied again after initialisation.
     */
    public void setOpacity(float newValue) {
        opacity = newValue;
        setFloat(opacityLocation, opacity);
    }

	@Override
	public void onInitialized() {
		super.onInitialized();
        // Re-sends the stored value, so an opacity set before the program existed still reaches
        // the shader.
        setOpacity(opacity);
	}    
}
