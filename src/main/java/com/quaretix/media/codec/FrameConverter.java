package com.quaretix.media.codec;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * Turns an ARGB bitmap into one YUV 4:2:0 frame (BT.601, video range) for a byte-buffer encoder.
 * Luma is taken per pixel; chroma is the average of each 2x2 block.
 */
public class FrameConverter {

    private int[] pixels = null;

    /**
     * Writes the frame into dst in the layout formatType names (ColorFormats.FORMAT_PLANAR or
     * FORMAT_SEMI_PLANAR). The frame size is the bitmap's. A null bitmap gives a black frame.
     */
    public void convert(Bitmap src, byte[] dst, int formatType) {
        if (src == null) {
            fillBlack(dst);
            return;
        }
        int width = src.getWidth();
        int height = src.getHeight();
        if (pixels == null || pixels.length != width * height) {
            pixels = new int[width * height];
        }
        src.getPixels(pixels, 0, width, 0, 0, width, height);

        int frameSize = width * height;
        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        int chromaSize = chromaWidth * chromaHeight;

        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                int c = pixels[row + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                dst[row + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            }
        }

        for (int cy = 0; cy < chromaHeight; cy++) {
            int row0 = (cy * 2) * width;
            int row1 = row0 + width;
            for (int cx = 0; cx < chromaWidth; cx++) {
                int x = cx * 2;
                int p0 = pixels[row0 + x];
                int p1 = pixels[row0 + x + 1];
                int p2 = pixels[row1 + x];
                int p3 = pixels[row1 + x + 1];
                int r = (((p0 >> 16) & 0xff) + ((p1 >> 16) & 0xff) + ((p2 >> 16) & 0xff) + ((p3 >> 16) & 0xff) + 2) >> 2;
                int g = (((p0 >> 8) & 0xff) + ((p1 >> 8) & 0xff) + ((p2 >> 8) & 0xff) + ((p3 >> 8) & 0xff) + 2) >> 2;
                int b = ((p0 & 0xff) + (p1 & 0xff) + (p2 & 0xff) + (p3 & 0xff) + 2) >> 2;
                byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                int index = cy * chromaWidth + cx;
                if (formatType == ColorFormats.FORMAT_PLANAR) {
                    dst[frameSize + index] = u;
                    dst[frameSize + chromaSize + index] = v;
                } else {
                    dst[frameSize + index * 2] = u;
                    dst[frameSize + index * 2 + 1] = v;
                }
            }
        }
    }

    /**
     * Black in video range: luma 16 over the first two thirds, neutral chroma 128 after it.
     */
    private static void fillBlack(byte[] dst) {
        int lumaSize = dst.length * 2 / 3;
        Arrays.fill(dst, 0, lumaSize, (byte) 16);
        Arrays.fill(dst, lumaSize, dst.length, (byte) 128);
    }
}
