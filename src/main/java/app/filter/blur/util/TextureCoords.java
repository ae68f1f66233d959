package app.filter.blur.util;

import app.filter.blur.Rotation;

/**
 * Texture coordinates for the four corners of CubeVertices.CUBE (bottom-left, bottom-right,
 * top-left, top-right). DEFAULT pairs the bottom of the quad with t = 1, so a texture whose
 * first row is the top of the picture (a bitmap upload, or a frame written v-flipped into a
 * framebuffer) shows upright; a texture in GL's own bottom-up order shows upside down with it.
 */
public class TextureCoords {

    public static final float[] DEFAULT = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    private static final float[] ROTATED_90 = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };

    private static final float[] ROTATED_180 = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    private static final float[] ROTATED_270 = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    private TextureCoords() {
    }

    /**
     * Returns a new array of 8 coordinates: the table for the rotation, then flipH mirrors x
     * (0 and 1 swap) and flipV mirrors y.
     */
    public static float[] forRotation(final Rotation rotation, final boolean flipHorizontal,
                                      final boolean flipVertical) {
        float[] table;
        switch (rotation) {
            case ROTATION_90:
                table = ROTATED_90;
                break;
            case ROTATION_180:
                table = ROTATED_180;
                break;
            case ROTATION_270:
                table = ROTATED_270;
                break;
            case NORMAL:
            default:
                table = DEFAULT;
                break;
        }
        float[] coords = table.clone();
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                coords[i] = flip(coords[i]);
            }
            if (flipVertical) {
                coords[i + 1] = flip(coords[i + 1]);
            }
        }
        return coords;
    }

    private static float flip(final float value) {
        return value == 0.0f ? 1.0f : 0.0f;
    }
}
