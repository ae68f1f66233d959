package app.filter.blur;

/**
 * Holds how an image is fitted into its output (CameraRenderer reads it).
 */
public class FilterImage {

    public enum ScaleType {
        /** Whole image visible; the quad shrinks and leaves bars. */
        CENTER_INSIDE,
        /** Output covered; the texture coordinates are inset and the overflow is cut. */
        CENTER_CROP
    }
}
