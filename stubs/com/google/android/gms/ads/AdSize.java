/*
 * Stand-in for the Google Mobile Ads SDK: not the real library; ads never fill.
 * Only the classes and members this app calls are here.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The size of an ad in dp. FULL_WIDTH stands for the width of the screen.
 */
public final class AdSize {

    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isFullWidth() {
        return width == FULL_WIDTH;
    }

    public boolean isAutoHeight() {
        return height == AUTO_HEIGHT;
    }

    public int getWidthInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (width == FULL_WIDTH) {
            return metrics.widthPixels;
        }
        return Math.round(width * metrics.density);
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // An automatic height takes the height of a standard banner.
        int dp = height == AUTO_HEIGHT ? BANNER.height : height;
        return Math.round(dp * metrics.density);
    }

    @Override
    public String toString() {
        return (width == FULL_WIDTH ? "FULL_WIDTH" : String.valueOf(width)) + "x"
                + (height == AUTO_HEIGHT ? "AUTO_HEIGHT" : String.valueOf(height));
    }
}
