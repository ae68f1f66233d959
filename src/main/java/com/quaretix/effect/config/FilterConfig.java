package com.quaretix.effect.config;

/**
 * Parameters of one colour look, applied per pixel in this order: colour matrix plus offset,
 * per-channel gamma curve, contrast around mid grey, split toning (a tint added to the shadows and
 * one to the highlights), faded blacks, vignette, and finally a mix with the source by strength.
 * A new config is the identity: it leaves every pixel as it is.
 */
public class FilterConfig {
    private final int filterId;
    /** 4x4, column-major as glUniformMatrix4fv expects; applied to (r, g, b, a). */
    private final float[] colorMatrix = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1,
    };
    private final float[] colorOffset = new float[4];
    private final float[] gamma = {1, 1, 1};
    private final float[] shadowTint = new float[3];
    private final float[] highlightTint = new float[3];
    private float contrast = 1f;
    private float fade = 0f;
    private float vignette = 0f;
    private float strength = 1f;

    public FilterConfig(int filterId) {
        this.filterId = filterId;
    }

    public int getFilterId() {
        return filterId;
    }

    // The array getters hand out the stored arrays so a frame can upload them without copying;
    // callers must not change them.

    public float[] getColorMatrix() {
        return colorMatrix;
    }

    public float[] getColorOffset() {
        return colorOffset;
    }

    public float[] getGamma() {
        return gamma;
    }

    public float[] getShadowTint() {
        return shadowTint;
    }

    public float[] getHighlightTint() {
        return highlightTint;
    }

    public float getContrast() {
        return contrast;
    }

    public float getFade() {
        return fade;
    }

    public float getVignette() {
        return vignette;
    }

    public float getStrength() {
        return strength;
    }

    /**
     * Sets the colour part of the matrix from a row-major 3x3 (row i gives output channel i);
     * alpha passes through.
     */
    FilterConfig matrix(float[] rowMajor3x3) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                colorMatrix[col * 4 + row] = rowMajor3x3[row * 3 + col];
            }
        }
        return this;
    }

    FilterConfig offset(float r, float g, float b) {
        colorOffset[0] = r;
        colorOffset[1] = g;
        colorOffset[2] = b;
        return this;
    }

    /** Exponents of the per-channel curve: below 1 lifts the channel, above 1 darkens it. */
    FilterConfig gamma(float r, float g, float b) {
        gamma[0] = r;
        gamma[1] = g;
        gamma[2] = b;
        return this;
    }

    FilterConfig contrast(float contrast) {
        this.contrast = contrast;
        return this;
    }

    FilterConfig shadows(float r, float g, float b) {
        shadowTint[0] = r;
        shadowTint[1] = g;
        shadowTint[2] = b;
        return this;
    }

    FilterConfig highlights(float r, float g, float b) {
        highlightTint[0] = r;
        highlightTint[1] = g;
        highlightTint[2] = b;
        return this;
    }

    /** Lifts black to this level: out = fade + c * (1 - fade). */
    FilterConfig fade(float fade) {
        this.fade = fade;
        return this;
    }

    /** How much the corners darken (0 none, 1 to black). */
    FilterConfig vignette(float vignette) {
        this.vignette = vignette;
        return this;
    }

    /** 0 shows the source, 1 the full look. */
    FilterConfig strength(float strength) {
        this.strength = strength;
        return this;
    }
}
