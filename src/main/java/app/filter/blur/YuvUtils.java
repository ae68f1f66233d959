package app.filter.blur;

/**
 * decodeYuv writes nothing, so pixelOut comes back unchanged.
 */
public class YuvUtils{

    // No-op.
    public static void decodeYuv(byte[] data, int width, int height, int[] pixelOut) {
    	
    }
}
