package app.filter.blur;

/**
 * Decodes the camera's NV21 preview frames into the pixels CubeVertices.loadTexture uploads.
 */
public class YuvUtils{

    /**
     * Reads data as NV21 (a full Y plane of width x height, then V/U pairs for each 2x2 block) and
     * writes one opaque pixel per int whose bytes in memory are R, G, B, A (GL_RGBA,
     * GL_UNSIGNED_BYTE on a little-endian device), using the BT.601 video-range coefficients.
     */
    public static void decodeYuv(byte[] data, int width, int height, int[] pixelOut) {
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            int chroma = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int c = 298 * (Math.max(0, (data[y * width + x] & 0xff) - 16));
                int e = (data[chroma + (x & ~1)] & 0xff) - 128;
                int d = (data[chroma + (x & ~1) + 1] & 0xff) - 128;
                int r = clamp((c + 409 * e + 128) >> 8);
                int g = clamp((c - 100 * d - 208 * e + 128) >> 8);
                int b = clamp((c + 516 * d + 128) >> 8);
                pixelOut[y * width + x] = 0xff000000 | (b << 16) | (g << 8) | r;
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
