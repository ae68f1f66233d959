package app.filter.blur;

/**
 * Clockwise turn applied to texture coordinates (see util.TextureCoords.forRotation).
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
