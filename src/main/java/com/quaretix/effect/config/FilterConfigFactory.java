package com.quaretix.effect.config;

import android.content.Context;

import com.quaretix.filter.config.IFilterId;

/**
 * Builds the colour look for a filter id (IFilterId).
 *
 * The original looks were made from art that is missing from this project: the map and curve
 * images named in com.quaretix.video.res.ResIds.FilterIds (amaro, 1977, brannan and earlybird
 * groups, most likely behind in1..in4) and the theme resources in ResIds.ThemeIds (classic,
 * diamond, echo, ...). res/ only holds placeholders under those ids. A placeholder read as a
 * colour map would give wrong colours, so none is read: every look below is written in code from
 * what its name suggests, and only approximates the original.
 */
public class FilterConfigFactory {

    private FilterConfigFactory() {
    }

    /**
     * The look for filterId; IFilterId.original and unknown ids give the identity. The surface
     * size and the two flags do not change the look.
     *
     * @param level strength between 0 and 1; a negative value means full strength
     */
    public static FilterConfig create(Context context, int filterId, int surfaceWidth,
                                      int surfaceHeight, float level, boolean flag1, boolean flag2) {
        FilterConfig config = new FilterConfig(filterId);
        config.strength(level < 0 ? 1f : Math.min(level, 1f));
        switch (filterId) {
            case IFilterId.in1:
                // Bright, slightly cool, soft edges (amaro-like).
                config.matrix(multiply(gains(1.02f, 1.02f, 1.08f), saturation(1.1f)))
                        .gamma(0.9f, 0.9f, 0.85f).contrast(1.1f).fade(0.06f)
                        .shadows(0f, 0.02f, 0.06f).highlights(0.04f, 0.03f, 0f).vignette(0.25f);
                break;
            case IFilterId.in2:
                // Faded with a pink-red cast (1977-like).
                config.matrix(multiply(gains(1.1f, 0.98f, 0.95f), saturation(0.9f)))
                        .offset(0.06f, 0.02f, 0.04f).contrast(0.9f).fade(0.08f)
                        .highlights(0.06f, 0f, 0.03f);
                break;
            case IFilterId.in3:
                // Hard, muted, brassy (brannan-like).
                config.matrix(multiply(gains(1.05f, 1.03f, 0.85f), saturation(0.55f)))
                        .gamma(1.05f, 1.05f, 1.1f).contrast(1.35f)
                        .shadows(0f, 0.02f, 0.03f).highlights(0.05f, 0.05f, 0f).vignette(0.15f);
                break;
            case IFilterId.in4:
                // Warm part-sepia with dark corners (earlybird-like).
                config.matrix(multiply(gains(1.08f, 1f, 0.88f), mix(saturation(0.9f), sepia(), 0.35f)))
                        .gamma(0.95f, 1f, 1.05f).contrast(0.95f).fade(0.1f).vignette(0.5f);
                break;
            case IFilterId.classic:
                // Black and white.
                config.matrix(saturation(0f)).gamma(1.05f, 1.05f, 1.05f).contrast(1.25f)
                        .vignette(0.2f);
                break;
            case IFilterId.light:
                // Airy and bright.
                config.matrix(saturation(0.85f)).gamma(0.75f, 0.75f, 0.75f).contrast(0.9f)
                        .fade(0.05f).highlights(0.02f, 0.02f, 0.03f);
                break;
            case IFilterId.diamond:
                // Crisp, saturated, cool.
                config.matrix(multiply(gains(0.95f, 1f, 1.1f), saturation(1.3f))).contrast(1.15f)
                        .shadows(0f, 0f, 0.05f).highlights(0.03f, 0.05f, 0.08f);
                break;
            case IFilterId.friday:
                // Warm evening light.
                config.matrix(multiply(gains(1.12f, 1f, 0.82f), saturation(1.15f)))
                        .gamma(0.92f, 0.98f, 1.05f).contrast(1.05f).highlights(0.08f, 0.04f, 0f);
                break;
            case IFilterId.once:
                // Full sepia.
                config.matrix(sepia()).contrast(1.05f).fade(0.04f).vignette(0.4f);
                break;
            case IFilterId.story:
                // Matte film: lifted blacks, teal shadows, cream highlights.
                config.matrix(saturation(0.75f)).contrast(0.85f).fade(0.15f)
                        .shadows(-0.03f, 0.03f, 0.05f).highlights(0.05f, 0.04f, 0f);
                break;
            case IFilterId.eva:
                // Soft pink pastel.
                config.matrix(multiply(gains(1.08f, 0.96f, 1.02f), saturation(0.9f)))
                        .offset(0.04f, 0f, 0.03f).gamma(0.9f, 0.92f, 0.9f).fade(0.08f);
                break;
            case IFilterId.mome:
                // Dark and moody.
                config.matrix(saturation(0.7f)).gamma(1.25f, 1.25f, 1.2f).contrast(1.2f)
                        .shadows(0f, 0f, 0.03f).vignette(0.45f);
                break;
            case IFilterId.shine:
                // Glowing, warm highlights.
                config.matrix(saturation(1.2f)).gamma(0.85f, 0.85f, 0.9f).contrast(1.1f)
                        .highlights(0.08f, 0.06f, 0.02f);
                break;
            case IFilterId.wind:
                // Cold, washed out.
                config.matrix(multiply(gains(0.92f, 1f, 1.12f), saturation(0.55f)))
                        .gamma(1.05f, 1f, 0.95f).fade(0.08f).shadows(0f, 0.02f, 0.06f);
                break;
            case IFilterId.romance:
                // Rose and magenta.
                config.matrix(multiply(gains(1.1f, 0.9f, 1.05f), saturation(1.05f)))
                        .contrast(0.95f).fade(0.05f).highlights(0.06f, 0f, 0.04f);
                break;
            case IFilterId.echo:
                // Cross-processed: per-channel curves, blue shadows, yellow-green highlights.
                config.matrix(saturation(1.1f)).gamma(0.8f, 0.9f, 1.3f).contrast(1.2f)
                        .shadows(0f, 0f, 0.08f).highlights(0.05f, 0.07f, -0.05f);
                break;
            case IFilterId.moment:
                // Teal shadows and orange highlights.
                config.matrix(saturation(1.1f)).contrast(1.15f)
                        .shadows(-0.04f, 0.03f, 0.06f).highlights(0.08f, 0.03f, -0.04f);
                break;
            case IFilterId.time:
                // Old faded photograph.
                config.matrix(mix(saturation(0.3f), sepia(), 0.7f)).gamma(1f, 1f, 1.1f)
                        .contrast(0.8f).fade(0.18f).vignette(0.55f);
                break;
            case IFilterId.grass:
                // Lush greens.
                config.matrix(multiply(gains(0.95f, 1.12f, 0.9f), saturation(1.25f)))
                        .gamma(1f, 0.92f, 1f).contrast(1.05f).highlights(0.03f, 0.04f, 0f);
                break;
            default:
                // IFilterId.original and unknown ids keep the identity look.
                break;
        }
        return config;
    }

    // 3x3 colour matrices, row-major: row i is the weights of (r, g, b) for output channel i.

    private static final float LUMA_R = 0.2126f;
    private static final float LUMA_G = 0.7152f;
    private static final float LUMA_B = 0.0722f;

    /** 0 gives grey (luminance), 1 the identity, above 1 stronger colour. */
    static float[] saturation(float s) {
        float r = (1 - s) * LUMA_R;
        float g = (1 - s) * LUMA_G;
        float b = (1 - s) * LUMA_B;
        return new float[]{
                r + s, g, b,
                r, g + s, b,
                r, g, b + s,
        };
    }

    static float[] gains(float r, float g, float b) {
        return new float[]{
                r, 0, 0,
                0, g, 0,
                0, 0, b,
        };
    }

    static float[] sepia() {
        return new float[]{
                0.393f, 0.769f, 0.189f,
                0.349f, 0.686f, 0.168f,
                0.272f, 0.534f, 0.131f,
        };
    }

    /** a * b: b is applied first. */
    static float[] multiply(float[] a, float[] b) {
        float[] out = new float[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                float sum = 0;
                for (int k = 0; k < 3; k++) {
                    sum += a[row * 3 + k] * b[k * 3 + col];
                }
                out[row * 3 + col] = sum;
            }
        }
        return out;
    }

    /** Blends two matrices: t = 0 gives a, t = 1 gives b. */
    static float[] mix(float[] a, float[] b, float t) {
        float[] out = new float[9];
        for (int i = 0; i < 9; i++) {
            out[i] = a[i] * (1 - t) + b[i] * t;
        }
        return out;
    }
}
