/*
 * Decodes a raw resource into a downscaled Bitmap. A bounds-only pass reads the image size,
 * calculateSampleSize turns that size and the caller's limits into a sample size, and a second
 * pass decodes the image at that size.
 */
package com.quaretix.video.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

	public static int calculateSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		// Small sizes round up to the next power of two (3 becomes 4, 5 becomes 8); larger ones
		// round up to a multiple of 8 (9 becomes 16, 17 becomes 24).
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	private static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize;
		double w = options.outWidth, h = options.outHeight;

		if (maxNumOfPixels == -1)
			initialSize = 1;
		else
			initialSize = (int) Math.ceil(Math.sqrt((w * h) / maxNumOfPixels));

		int lowerBound;
		if (minSideLength == -1)
			lowerBound = 128;
		else{
			lowerBound = (int)Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		}

		// A value of -1 disables a limit. When a side limit is given, the larger of the two sizes
		// wins: for 4000x3000 with a pixel cap of 1,000,000, initial is 4 (the ceiling of the
		// square root of 12), and side 500 gives min(8, 6) = 6, so 6 is returned and then rounded
		// up to 8.
		if (lowerBound >= initialSize) {
			if (maxNumOfPixels == -1 && minSideLength == -1)
				return 1;
			else if (minSideLength != -1)
				return lowerBound;
		}

		return initialSize;
	}


	/**
	 * 按采样率解码一张资源图片
	 */
	public static Bitmap decodeSampled(Resources res, int resId, int minSideLength, int maxNumOfPixels){
		final BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		op.inPurgeable = true;
		op.inInputShareable = true;
		op.inPreferredConfig = Bitmap.Config.ARGB_8888;
		InputStream is = res.openRawResource(resId);
		// This pass only fills outWidth and outHeight and uses up the stream, so the resource is
		// reopened before the real decode.
		BitmapFactory.decodeStream(is, null, op);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Calculate inSampleSize
		is = res.openRawResource(resId);
		op.inJustDecodeBounds = false;
		op.inSampleSize = calculateSampleSize(op, minSideLength, maxNumOfPixels);

        Bitmap image;
        
        image = BitmapFactory.decodeStream(is, null, op);
		
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return image;
	}

}
