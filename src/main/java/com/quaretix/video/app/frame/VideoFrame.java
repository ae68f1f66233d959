/*
 * A value object for one frame: pixel width and height, a long time stamp and a non-null path.
 * equals, hashCode and toString all cover the four fields.
 */
package com.quaretix.video.app.frame;

import kotlin.jvm.internal.Intrinsics;

public final class VideoFrame {

    private int width;
    private int height;
    private long timeStamp;
    private String path;

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final long getTimeStamp() {
        return this.timeStamp;
    }

    public final String getPath() {
        return this.path;
    }

    /**
     * path must be non-null; width, height and timeStamp are not range-checked.
     */
    public VideoFrame(int width, int height, long timeStamp, String path) {
        Intrinsics.checkParameterIsNotNull(path, "path");
        this.width = width;
        this.height = height;
        this.timeStamp = timeStamp;
        this.path = path;
    }

    @Override
    public String toString() {
        return "VideoFrame(width=" + this.width + ", height=" + this.height + ", timeStamp=" + this.timeStamp + ", path=" + this.path + ")";
    }

    @Override
    public int hashCode() {
        // Folds the fields together with multiplier 31; e.g. width 2 and height 3 give (2*31+3)*31
        // = 2015.
        int result = (this.width * 31 + this.height) * 31;
        long stamp = this.timeStamp;
        // The long is reduced to an int by XOR of its high and low 32 bits; with timeStamp 0 this
        // adds nothing, so the result is 2015*31 plus the path's hash.
        return (result + (int) (stamp ^ stamp >>> 32)) * 31 + (this.path != null ? this.path.hashCode() : 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof VideoFrame) {
                VideoFrame other = (VideoFrame) o;
                // Intrinsics.areEqual compares the paths with equals and also handles null.
                if (this.width == other.width && this.height == other.height && this.timeStamp == other.timeStamp && Intrinsics.areEqual(this.path, other.path)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
